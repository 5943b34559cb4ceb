/*
 * Lays out one leg of a route as a vertical block in the drawer: first the waypoint card, then the
 * leg's items. The leg items are interleaved with climb/descent waypoint views. Each child is
 * built with this layout as its parent, so creation order sets display order and the local
 * references are never read. A null route, as in the XML constructors, leaves the layout empty.
 */
package com.caldevan.aviamap.route.mainscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypointInfo;
import com.caldevan.aviamap.route.ClimbWaypointView;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;

public class DrawerLegView extends LinearLayout {
    public DrawerLegView(Context context, Route route, int nLeg)
    {
        super(context);
        init(context, route, nLeg);
    }

    public DrawerLegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, 0);
    }

    public DrawerLegView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, 0);
    }

    private void init(Context context, Route route, int nLeg) {
        setOrientation(VERTICAL);
        // Fills the drawer's width and grows to fit its children.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (route != null) {
            Leg leg = route.getLeg(nLeg);

            // The waypoint card is built before any item so that it heads the block.
            DrawerWaypointView wp = new DrawerWaypointView(context, route, leg, this);

            //Add the legItems of the leg
            if (nLeg < route.getLegCount()-1) {
                // The last leg only shows its waypoint. For example, with 3 legs, only legs 0 and
                // 1 list their items.
                for (int iLegItem = 0; iLegItem < leg.getLegItemCount(); iLegItem++) {
                    //Between two leg items, add a climb/descent waypoint
                    if (iLegItem > 0) {
                        // A climb view goes before every item except the first. For example, a leg
                        // with 3 items gives item 0, climb 1, item 1, climb 2, item 2. The climb
                        // view takes its route from ActiveRoute, not from the route parameter.
                        ClimbWaypointInfo cwi = new ClimbWaypointInfo(nLeg, iLegItem);
                        ClimbWaypointView cwv = new ClimbWaypointView(context, ActiveRoute.get(context), cwi, this, true);
                    }

                    DrawerLegItemView liv = new DrawerLegItemView(context, leg, iLegItem, this);
                }
            }
        }
    }
}
