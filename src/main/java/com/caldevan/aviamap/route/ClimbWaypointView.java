/*
 * Shows one climb or descent waypoint as a card in a route list, with an icon chosen from the item
 * types on either side and a generated name. Construction builds a ClimbWaypoint from the route
 * and index info, inflates the layout, wires the click handler, adds the card to the given parent
 * and fills it only when the waypoint resolves. A click opens the waypoint dialog when both
 * surrounding items are valid and the context is an activity, and otherwise opens the leg item
 * dialog.
 */
package com.caldevan.aviamap.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.views.MyCardView;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.databinding.ViewRouteClimbwaypointBinding;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.Icons;

public class ClimbWaypointView extends MyCardView {
    /**
     * Shared by all cards; -1 means not yet computed, after which it holds 1 dp in pixels.
     */
    private static float dimmedElevation = -1.0f;

    private Context context;
    private ClimbWaypoint climbWaypoint;
    private Route route;
    
    private ViewRouteClimbwaypointBinding ui;

    public ClimbWaypointView(Context context, Route route, ClimbWaypointInfo climbWaypointInfo, ViewGroup parent, boolean bDimmedStyle) {
        super(context);
        init(context, route, climbWaypointInfo, parent, bDimmedStyle);
    }

    /**
     * Layout constructors pass a null route and an info with no position, so the waypoint is never
     * valid and updateView is skipped.
     */
    public ClimbWaypointView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, null, new ClimbWaypointInfo(-1, -1), null, false);
    }

    public ClimbWaypointView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, null, new ClimbWaypointInfo(-1, -1), null, false);
    }

    private void init(Context context, final Route route, ClimbWaypointInfo climbWaypointInfo, ViewGroup parent, boolean bDimmedStyle) {
        this.context  = context;
        this.route = route;
        this.climbWaypoint = new ClimbWaypoint(route, climbWaypointInfo);

        ui = ViewRouteClimbwaypointBinding.inflate(LayoutInflater.from(context), this, true);

        if(bDimmedStyle)
        {
            // Computed once, using the context of the first dimmed card.
            if(dimmedElevation == -1.0f) dimmedElevation = oT.Graphics.cDP2PX(context, 1);
            this.setBackgroundColor(oT.getColor(context, R.color.cardview_background_dimmed));
            setElevation(dimmedElevation);
        }

        this.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // All checks must pass before the dialog opens, since the intent reads coordinates
                // from the previous item.
                if(climbWaypoint.isValid() && context instanceof Activity && climbWaypoint.prevLegItem.isValid() && climbWaypoint.nextLegItem.isValid())
                {
                    Intent intent = climbWaypoint.getIntentForWaypointDialog(context);
                    oT.startActivityForResult((Activity)context, intent, 1000);
                }
                else
                    LegItemDialog.showDialog(context, route, climbWaypoint.leg, climbWaypoint.legItemIndex, new LegItemDialog.LegItemUpdatedListener() {
                        @Override
                        public void onLegItemUpdated() {
                            // After an edit, only the main activity refreshes its views from the
                            // active route.
                            if(context instanceof MainActivity)
                                RouteTools.updateUIWithActiveRoute((MainActivity)context);
                        }
                    });
            }
        });

        if(parent != null)
            parent.addView(this);

        // An unresolved waypoint leaves the card with its layout defaults, because updateView
        // reads both items.
        if(!climbWaypoint.isValid()) return;

        updateView();
    }

    public void updateView()
    {
        // Both items valid gives a blue icon and a black name; otherwise both turn red.
        if(climbWaypoint.prevLegItem.isValid() && climbWaypoint.nextLegItem.isValid())
        {
            ui.imgIcon.setImageTintList(ColorStateList.valueOf(oT.getColorForTheme(context, com.caldevan.aviamap.R.style.UiIconTheme, com.caldevan.aviamap.R.attr.colorIconBlue)));
            ui.txtName.setTextColor(oT.getColor(context, R.color.TextColorBlack));
        }
        else
        {
            oT.Views.setImageTint(ui.imgIcon, R.color.TextColorRed);
            ui.txtName.setTextColor(oT.getColor(context, R.color.TextColorRed));
        }

        ui.imgIcon.setImageDrawable(Icons.getClimbDescentIcon(context, climbWaypoint.prevLegItem.type, climbWaypoint.nextLegItem.type, Icons.Themed.Ui));
        ui.txtName.setText(Tools.getClimbDescentWPName(context, route, climbWaypoint, false));
    }

    /**
     * Compares by identity: the same leg object, the same index, the index still inside the leg,
     * and the very same item objects at index-1 and index. For example, index 3 in a leg with 3
     * items returns false because item 3 does not exist.
     */
    public boolean isSame(Leg leg, int legItemIndex)
    {
        if(climbWaypoint.leg != leg) return false;
        if(climbWaypoint.legItemIndex != legItemIndex) return false;
        if(leg.getLegItemCount() <= legItemIndex) return false;
        if(leg.getLegItemByIndex(legItemIndex-1) != climbWaypoint.prevLegItem) return false;
        if(leg.getLegItemByIndex( legItemIndex ) != climbWaypoint.nextLegItem) return false;

        return true;
    }
}
