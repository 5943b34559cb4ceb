/*
 * Provides a card that shows one waypoint of several kinds: airport, navaid, reporting point, user
 * waypoint or plain coordinates. The kind is chosen from the object's runtime type, and each
 * branch sets the name, icon and description line. Construction inflates the layout, binds it,
 * optionally adds the card to a container, hides the drag handle, gas warning and active-waypoint
 * marker, and then fills the view. Subclasses can change the layout through getLayoutId and reuse
 * updateView to show another waypoint.
 */
package com.caldevan.aviamap.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.views.MyCardView;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewWaypointItemBinding;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

public class WaypointView extends MyCardView {


    /**
     * Set only when the constructing Context is an Activity; otherwise it stays null and is passed
     * as null to the icon and coordinate-format helpers.
     */
    protected Activity    context;
    public ViewWaypointItemBinding uiWp;

    protected Object waypoint;

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised and must not depend on them.
     */
    protected int getLayoutId() {
        return R.layout.view_waypoint_item;
    }

    public WaypointView(Context mContext, Object waypoint, ViewGroup container) {
        super(mContext);
        init(mContext, waypoint, container);
    }

    public WaypointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public WaypointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    private void init(Context mContext, Object waypoint, ViewGroup container) {

        if (mContext instanceof Activity)
            this.context = (Activity)mContext;

        inflate(mContext, getLayoutId(), this);

        // The binding is attached to the waypointItem_WaypointContainer view inside the inflated
        // layout, not to the card itself.
        uiWp = ViewWaypointItemBinding.bind(findViewById(R.id.waypointItem_WaypointContainer));

        // The card adds itself to the container during construction, so the caller must not add it
        // again.
        if (container != null)
            container.addView(this);

        uiWp.dragHandle.setVisibility(GONE);
        uiWp.waypointItemGasWarning.setVisibility(GONE);
        uiWp.waypointItemActiveWP.setVisibility(GONE);

        // A null waypoint, as passed by the attribute constructors, matches no branch and leaves
        // the layout's text and icon as inflated.
        updateView(waypoint);
    }

    protected void updateView(Object mWaypoint) {

        this.waypoint = mWaypoint;
        if (waypoint instanceof Airport) {
            Airport ap = (Airport)waypoint;
            // The code comes first, followed by two spaces and then the name. For example, code
            // "ABCD" and name "Field" give "ABCD  Field", and an empty code gives just "Field".
            String name = "";
            if (!ap.icao.isEmpty())
                name += ap.icao + "  ";
            name += ap.name;
            uiWp.txtName.setText(name);
            uiWp.imgIcon.setImageDrawable(Icons.getAirportIcon(context, ap, Icons.Themed.Ui));

            String desc = ap.map.getMainFrequency2Display();
            // Falls back to the formatted coordinates when the airport has no main frequency text.
            if (desc.isEmpty()) {
                desc = oT.Geo.formatCoords(context, ap.coords);
            }
            uiWp.txtDescription.setText(desc);
        }
        else if (waypoint instanceof Navaid) {
            Navaid navaid = (Navaid)waypoint;
            String name = "";
            if (!navaid.ident.isEmpty())
                name += navaid.ident + "  ";
            name += navaid.name;
            uiWp.txtName.setText(name);
            uiWp.imgIcon.setImageDrawable(Icons.getNavaidIcon(context, navaid, Icons.Themed.Ui));

            String desc = navaid.getFrequency2Display();
            // The DME frequency is appended only when it is positive and differs from the main
            // one. For example, 113000 for both leaves just the main frequency.
            if (navaid.dme_frequency_khz > 0 && navaid.dme_frequency_khz != navaid.frequency_khz) {
                desc += " DME: " + navaid.getDMEFrequency2Display();
            }
            if (desc.isEmpty())
                desc = oT.Geo.formatCoords(context, navaid.coords);
            uiWp.txtDescription.setText(desc);
        }
        else if (waypoint instanceof ReportingPoint) {
            ReportingPoint rp = (ReportingPoint)waypoint;

            uiWp.txtName.setText  (rp.ident);
            uiWp.imgIcon.setImageDrawable(Icons.getReportingPointIcon(context, rp, Icons.Themed.Ui));
            uiWp.txtDescription.setText(oT.Geo.formatCoords(context, rp.coords));
        }
        else if (waypoint instanceof UserWaypoint) {
            UserWaypoint wp = (UserWaypoint)waypoint;

            uiWp.txtName.setText  (wp.getName());
            uiWp.imgIcon.setImageDrawable(Icons.getUserWaypointIcon(context, wp, Icons.Themed.Ui));
            // Shows the remarks when present and the coordinates otherwise.
            uiWp.txtDescription.setText(wp.getRemarks().isEmpty() ? oT.Geo.formatCoords(context, wp) : wp.getRemarks());
        }
        else if (waypoint instanceof Coordinates) {

            // Boolean.TRUE.equals treats a null directToOrigin as false, and the check fails for
            // any other Coordinates.
            boolean wpIsDTO = waypoint instanceof Leg.CoordsWaypoint && Boolean.TRUE.equals(((Leg.CoordsWaypoint)waypoint).directToOrigin);
            // These are string resource ids, so the fixed labels come from resources.
            uiWp.txtName.setText    (wpIsDTO ? R.string.directToOrigin : R.string.waypoint);
            uiWp.txtDescription.setText(oT.Geo.formatCoords(context, (Coordinates)waypoint));
            if (wpIsDTO) {
                // A direct-to-origin point is shown with the aircraft icon instead of the generic
                // waypoint marker.
                uiWp.imgIcon.setImageResource(Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Item));
            } else {
                uiWp.imgIcon.setImageDrawable(Icons.getWaypointMarkerIcon(context, Icons.Themed.Ui));
            }
        }
    }


}
