/*
 * Provides an abstract list-item view for one route waypoint (leg), built on WaypointView. The
 * route-aware constructor stores the route and leg and binds the extra item layout. It marks the
 * next waypoint during navigation, numbers repeated waypoints, and wires two click targets that
 * open the leg's waypoint activity. Subclasses supply initView and updateViewInternal, which run
 * after init and on each updateView. The attribute-set constructors pass nulls, so init returns at
 * once and route and leg stay unset.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.databinding.ViewRouteWaypointItemBinding;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.WaypointView;

public abstract class RouteWaypointView extends WaypointView {
    /**
     * Passed to getIntentForLeg by both click handlers.
     */
    protected boolean bCloseBtnOnlyInWPDialog = false;
    protected Route route;
    protected Leg leg;

    protected AircraftModel aircraftModel;
    protected String sUnitAlt;

    protected ViewRouteWaypointItemBinding ui;

    public RouteWaypointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null, null);
    }

    public RouteWaypointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(null, null);
    }

    public RouteWaypointView(Context context, Route route, Leg leg, ViewGroup container) {
        // leg.getPointData() is called before init, so leg must be non-null here.
        super(context, leg.getPointData(), container);
        init(route, leg);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_route_waypoint_item;
    }

    private void init(Route route, final Leg leg) {
        if (route == null || leg == null) return;

        this.route = route;
        this.leg = leg;

        sUnitAlt = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
        ui = ViewRouteWaypointItemBinding.bind(findViewById(R.id.ctRouteWPItem));

        // The marker is visible only while route navigation is enabled and this leg is the next
        // waypoint.
        uiWp.waypointItemActiveWP.setVisibility((Data.bRouteNavigationEnabled && leg.id == Data.nextWaypointIndex) ? View.VISIBLE : View.GONE);
        // A non-negative index appends a 1-based number, so index 0 shows the name followed by "
        // 1".
        if (leg.listSameWaypointIndex >= 0) {
            uiWp.txtName.setText(uiWp.txtName.getText() + " " + (leg.listSameWaypointIndex + 1));
        }

        // The two click targets build the same intent except for the last flag, and both use
        // request code 1000.
        uiWp.clickArea.setOnClickListener(view -> {
            Intent intent = ActiveRoute.get(context).getIntentForLeg(context, leg.id, false, bCloseBtnOnlyInWPDialog, false);
            oT.startActivityForResult(context, intent, 1000);
        });
        ui.ctAddInfo.setOnClickListener(view -> {
            Intent intent = ActiveRoute.get(context).getIntentForLeg(context, leg.id, false, bCloseBtnOnlyInWPDialog, true);
            oT.startActivityForResult(context, intent, 1000);
        });

        // initView runs before the first updateView so subclasses can set up views before they are
        // filled.
        initView();
        updateView();
    }

    /**
     * Depends on route and leg having been set by init. The aircraft model is re-read on each
     * call, and user waypoint data is refreshed before the subclass update runs.
     */
    public void updateView() {
        aircraftModel = route.getAircraftModel(context);
        if (leg.getType() == Data.eWaypointTypes.userWaypoint) {
            updateView(leg.getUserWaypoint());
        }
        updateViewInternal();
    }

    public Route getRoute() {
        return route;
    }

    public Leg getLeg() {
        return leg;
    }

    public abstract void initView();
    protected abstract void updateViewInternal();

}
