/*
 * Builds the body of a waypoint detail dialog as a fragment. Subclasses supply the waypoint object
 * and its specific layout, and onCreateView reads the coordinates, touch radius, list position and
 * direct-to flag from arguments made by getNewInstanceArgs. It then decides whether the waypoint
 * belongs to the shared Data.activeRoute, picks a button mode, and wires the edit button, bearing
 * line, airspace list and overflight planning views. Button-bar actions either change
 * Data.activeRoute or add results to the hosting WaypointDialogActivity before finishing it.
 * updateBearing reads the user's position and heading from that activity and can be called again
 * later to refresh the distance and arrow.
 */
package com.caldevan.aviamap.waypoint_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.melvetro.aip.PointDataType;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.map.overlay.HighlightsOverlay;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.AirspaceView;
import com.caldevan.aviamap.views.AirspacesList;
import com.caldevan.aviamap.waypoints.UserWaypoint;

import java.util.List;

/**
 * The layout returned by fillView must contain the ids that onCreateView always looks up:
 * buttonBar, btn_editWaypoint and both bearing views. The airspace ids are needed depending on
 * whether airspaces are found, and the planning ids only when showOverflightPlanningViews returns
 * true.
 */
public abstract class WaypointFragmentBase extends Fragment {
    protected static final String BUNDLE_ID = "id";
    protected static final String BUNDLE_LAT = "lat";
    protected static final String BUNDLE_LNG = "lng";
    protected static final String BUNDLE_TOUCH_RADIUS = "touchRadius";
    protected static final String BUNDLE_LIST_POSITION = "listPosition";
    protected static final String BUNDLE_ALLOW_DIRECT_TO = "allowDirectTo";
    /**
     * routePosition is passed here, not the raw list position, together with the derived in-route
     * flag.
     */
    public abstract View fillView(Activity context,
                                  SharedPreferences sp,
                                  Coordinates wpCoords,
                                  double touchRadius,
                                  int listPosition,
                                  boolean bWpInRoute,
                                  LayoutInflater inflater,
                                  ViewGroup container
    );
    /**
     * Called directly by onCreateView and onRemoveLeg each time it is needed; getWaypoint is the
     * cached route to the same object.
     */
    public abstract Object getWaypointBase(Context context, Coordinates coords);
    protected abstract boolean showEditButton();

    protected abstract void onEditButtonClicked();

    public abstract boolean showOverflightPlanningViews();

    private String sDistanceUnit;
    /**
     * Set in onCreateView and read later by updateBearing and the button callbacks.
     */
    private Coordinates wpCoords;
    /**
     * Cache for getWaypoint only; onCreateView uses its own local of the same name, so this stays
     * null until getWaypoint is called.
     */
    private Object wp = null;
    protected Bundle bundle = null;
    /**
     * These view references stay null until onCreateView runs, which makes updateBearing return
     * early before then.
     */
    private TextView txtBearing = null;
    private ImageView imgBearing = null;
    private ButtonBar buttonBar = null;

    /**
     * Latitude and longitude are stored as separate doubles and rebuilt into Coordinates in
     * onCreateView; a list position of -1 asks onCreateView to search the route instead.
     */
    public static Bundle getNewInstanceArgs(int iListPosition, Coordinates wpCoords, double touchRadius, boolean bAllowDirectTo){
        Bundle args = new Bundle();
        args.putDouble(BUNDLE_LAT, wpCoords.lat());
        args.putDouble(BUNDLE_LNG, wpCoords.lng());
        args.putDouble(BUNDLE_TOUCH_RADIUS, touchRadius);
        args.putInt(BUNDLE_LIST_POSITION, iListPosition);
        args.putBoolean(BUNDLE_ALLOW_DIRECT_TO, bAllowDirectTo);
        return args;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity context = getActivity();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Without arguments no view is built and the fields stay null, so updateBearing and
        // updateButtonBarAlignment then do nothing.
        if ((bundle = getArguments()) == null) return null;
        Object wp = getWaypointBase(context, wpCoords = new Coordinates(bundle.getDouble(BUNDLE_LAT), bundle.getDouble(BUNDLE_LNG)));
        double touchRadius = bundle.getDouble(BUNDLE_TOUCH_RADIUS);
        int listPosition = bundle.getInt(BUNDLE_LIST_POSITION);
        boolean bAllowDirectTo = bundle.getBoolean(BUNDLE_ALLOW_DIRECT_TO);

        // Check if object is part of route
        boolean bInRoute;
        int routePosition;
        // With -1 the route is searched for the first leg equal to a Leg built from the waypoint,
        // and a negative index means it is not in the route. Any other value is taken as the route
        // index directly, so a non-negative list position marks the waypoint as in route without a
        // search.
        if(listPosition==-1) {
            routePosition = Data.activeRoute.getFirstIndexLegInRoute(new Leg(wp));
        }
        else{
            routePosition = listPosition;
        }
        bInRoute = routePosition >= 0;

        // Determine button mode
        ButtonBar.eModes buttonMode;
        // CloseOnly from the intent extra wins over everything. Example: routePosition 3 with
        // nextWaypointIndex 2 and navigation on gives NavigationInactiveWP; with navigation off it
        // gives InRouteOrActiveWP.
        if(requireActivity().getIntent().getBooleanExtra("CloseBtnOnly", false)) {
            buttonMode = ButtonBar.eModes.CloseOnly;
        }
        else if(!bInRoute){
            buttonMode = ButtonBar.eModes.NotInRoute;
        }
        else if(routePosition !=Data.nextWaypointIndex && Data.bRouteNavigationEnabled){
            buttonMode = ButtonBar.eModes.NavigationInactiveWP;
        }
        else{
            buttonMode = ButtonBar.eModes.InRouteOrActiveWP;
        }

        // BUILD VIEW
        View v = fillView(context, sp, wpCoords, touchRadius, routePosition, bInRoute, inflater, container);

        // GET THE BUTTONS
        buttonBar = v.findViewById(R.id.buttonBar);
        ImageButton btnEdit =v.findViewById(R.id.btn_editWaypoint);
        // A PointDataType with a non-empty editURL takes priority over the subclass's own
        // showEditButton choice.
        if(wp instanceof PointDataType && !((PointDataType)wp).editURL.isEmpty()){
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(view -> {
                ((PointDataType)wp).showEditDialog(context);
            });
        }
        else if(showEditButton()) {
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(view -> onEditButtonClicked());
        }
        else{
            btnEdit.setVisibility(View.GONE);
        }

        // SHOW BEARING INFORMATION
        UnitPrefs unitPrefs = UnitPrefs.getInstance(context);
        sDistanceUnit = unitPrefs.getUnitDistance();
        imgBearing = v.findViewById(R.id.WaypointDialog_Bearing_Indicator);
        txtBearing = v.findViewById(R.id.WaypointDialog_Bearing_Txt);
        // With the debug preference on, tapping the bearing text returns the waypoint as a
        // two-element {lat, lng} array under "setDebugLocation" and closes the dialog.
        if(sp.getBoolean("pref_dev_enableDebugLocation", false)) {
            txtBearing.setOnClickListener(view -> {
                WaypointDialogActivity activity = (WaypointDialogActivity) requireActivity();
                double[] coords = new double[]{wpCoords.lat(), wpCoords.lng()};
                oT.Intent.addResult(activity, activity.res, "setDebugLocation", coords);
                activity.finish();
            });
        }

        // Must run after sDistanceUnit, wpCoords and both bearing views are assigned above.
        updateBearing();

        // SHOW AIRSPACES
        List<Airspace> airspaces = Data.aip.getAirspacesByCoords(context, wpCoords, true);
        View secondRowDummy = v.findViewById(R.id.WaypointDialog_SecondRowDummyContainer);
        if(!airspaces.isEmpty()){
            AirspacesList airspacesList =  v.findViewById(R.id.WaypointDialog_AirspacesList);
            for(Airspace airspace : airspaces){
                AirspaceView airspaceView = new AirspaceView(v.getContext(), airspace);
                // In CloseOnly mode airspace entries are not clickable; otherwise a tap highlights
                // that airspace's polygon on the map overlay and closes the dialog.
                if(buttonMode!= ButtonBar.eModes.CloseOnly) {
                    airspaceView.setOnClickListener((View view) -> {
                        HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setRegion(airspace.Polygon_2));
                        requireActivity().finish();
                    });
                }
                airspacesList.addView(airspaceView);
            }
            // Called once, after every airspace view has been added, so the widths are aligned
            // across the whole list.
            airspacesList.justifyWidths();
            // The dummy row is shown only when the airspace section is hidden; it is optional in
            // the layout, hence the null checks.
            if(secondRowDummy!=null) secondRowDummy.setVisibility(View.GONE);
        }
        else{
            v.findViewById(R.id.WaypointDialog_AirspacesContainer).setVisibility(View.GONE);
            if(secondRowDummy!=null) secondRowDummy.setVisibility(View.VISIBLE);
        }

        // SHOW PLANNING VIEWS
        if(showOverflightPlanningViews()) {
            AircraftModel ac = Data.activeRoute.getAircraftModel(context);
            // Planning data appears only for a waypoint in the route flown by a powered aircraft;
            // the fuel figures are filled for routePosition.
            if (bInRoute && ac.isPowered()) {
                v.findViewById(R.id.WaypointDialog_PlanningContainer).setVisibility(View.VISIBLE);
                Tools.fillOverflightFuel(context, Data.activeRoute, routePosition, v);

                PlannedAltitudeView plannedAltitude = v.findViewById(R.id.waypointDialog_PlannedAltitude);
                ImageButton imgBtnConfirm = v.findViewById(R.id.imgBtn_PlannedAltitude_Confirm);
                Button btnConfirm = v.findViewById(R.id.btn_PlannedAltitude_Confirm);
                // Altitude editing needs climb and descent support. Both confirm buttons share one
                // listener that commits the planned altitude and closes.
                if (ac.supportsClimbAndDescent()) {
                    plannedAltitude.setVisibility(View.VISIBLE);
                    plannedAltitude.setLeg(Data.activeRoute, routePosition);
                    View.OnClickListener listener = view -> {
                        plannedAltitude.confirmChanges();
                        requireActivity().finish();
                    };
                    imgBtnConfirm.setOnClickListener(listener);
                    btnConfirm.setOnClickListener(listener);
                } else {
                    plannedAltitude.setVisibility(View.GONE);
                    imgBtnConfirm.setVisibility(View.GONE);
                    btnConfirm.setVisibility(View.GONE);
                }

            } else v.findViewById(R.id.WaypointDialog_PlanningContainer).setVisibility(View.GONE);
        }

        // The callbacks below capture context, wp and routePosition from this call.
        buttonBar.setMode(buttonMode, bAllowDirectTo, new ButtonBar.OnButtonBarListener() {
            @Override
            public void onClose() {
                if(getActivity()!=null) getActivity().finish();
            }
            @Override
            public void onDirectTo() {
                // With an empty route direct-to starts at once; otherwise the user confirms first,
                // with a message chosen by whether the route was saved. Cancel does nothing.
                if(Data.activeRoute.getLegCount()==0) {
                    activateDiectTo(context, wp);
                }
                else {
                    oT.Alert.TwoButtons(context,
                            R.string.waypointDialog_directTo,
                            Data.activeRoute.getHasBeenSaved() ?
                                    R.string.waypointDialog_directTo_Confirm_AlreadySaved : R.string.waypointDialog_directTo_Confirm_NotYetSaved,
                            R.string.yes, R.string.cancel,
                            (dialogInterface, b) -> {
                                activateDiectTo(context, wp);
                            },
                            (dialogInterface, b) -> {

                            });
                }
            }
            @Override
            public void onAddLeg(boolean asDestination) {
                // With more than one leg, and unless adding as destination, the waypoint goes
                // after the leg whose segment is nearest to it. The leg with id equal to
                // legCount-1 is skipped. Example: legs 0..3 with leg 1 nearest gives addLeg at
                // position 2. The waypoint object must implement ICoordinates for the cast.
                if(Data.activeRoute.getLegCount()>1 && !asDestination){
                    int position = 0;
                    double minDist = Double.MAX_VALUE;
                    for(Leg l : Data.activeRoute.getAllLegs()){
                        if(l.id==Data.activeRoute.getLegCount()-1) continue;
                        double dist = oT.Geometry.getDistancePoint2LineSegment2D(Point.castCoordinates((ICoordinates) wp), l.getStateStart().coords, l.getStateEnd().coords);
                        if(dist<minDist){
                            minDist = dist;
                            position = l.id;
                        }
                    }
                    Data.activeRoute.addLeg(context, wp, position +1);
                }
                else Data.activeRoute.addLeg(context, wp);
                if(getActivity()!=null) getActivity().finish();
            }
            @Override
            public void onRemoveLeg() {
                // After removing the leg, a user waypoint is reported as "updateUserWaypoints" so
                // the receiver can refresh them.
                Data.activeRoute.removeLeg(context, routePosition);
                if(getActivity()!=null) {
                    WaypointDialogActivity activity = (WaypointDialogActivity)getActivity();
                    if (getWaypointBase(context, wpCoords) instanceof UserWaypoint) {
                        oT.Intent.addResult(getActivity(), activity.res, "updateUserWaypoints", true);
                    }
                    activity.finish();
                }
            }
            @Override
            public void onActivateLeg() {
                WaypointDialogActivity activity = (WaypointDialogActivity)getActivity();
                if(activity!=null){
                    // Only reports the route index as "nextWaypointIndex"; this fragment does not
                    // change Data.nextWaypointIndex itself.
                    oT.Intent.addResult(activity, activity.res, "nextWaypointIndex", routePosition);
                    activity.finish();
                }
            }

            @Override
            public void onHideAircraft() {
                WaypointDialogActivity activity = (WaypointDialogActivity)getActivity();
                if(activity!=null){
                    // Reported as the "hideACSymbol" result; nothing is changed here besides
                    // closing the dialog.
                    oT.Intent.addResult(activity, activity.res, "hideACSymbol", true);
                    activity.finish();
                }
            }
        }) ;

        return v;
    }

    public void updateButtonBarAlignment(boolean bAlignTop) {
        // Does nothing until onCreateView has assigned buttonBar.
        if(buttonBar!=null) buttonBar.setAlignTop(bAlignTop);
    }

    /**
     * The continuation resets the active route, adds the waypoint through addLeg, reports
     * "directTo" and "directToHint", then closes. A saved route is saved again first, and the
     * continuation runs in the save callback; an unsaved route continues at once.
     */
    private void activateDiectTo(Context context, Object waypoint){
        Route.OnSaveListener onSaveListener = (context1, route) -> {
            DataTools.resetActiveRoute();
            Data.activeRoute.addLeg(context1, waypoint);
            WaypointDialogActivity activity = (WaypointDialogActivity)getActivity();
            if(activity!=null) {
                oT.Intent.addResult(activity, activity.res, "directTo", true);
                oT.Intent.addResult(activity, activity.res, "directToHint", true);
                activity.finish();
            }
        };
        if(Data.activeRoute.getHasBeenSaved()) {
            Data.activeRoute.save(context, onSaveListener);
        }
        else onSaveListener.onSaved(context, Data.activeRoute);
    }

    public Object getWaypoint(Context context, Coordinates coordinates){
        // Built once on first call; later calls return the same object even if different
        // coordinates are passed.
        if(wp==null) wp = getWaypointBase(context, coordinates);
        return wp;
    }

    public void updateBearing(){
        WaypointDialogActivity activity = (WaypointDialogActivity) getActivity();
        // Returns before onCreateView has set the views, or when the fragment is detached.
        if(activity==null || imgBearing == null || txtBearing == null) return;
        if(activity.userCoords==null){
            imgBearing.setVisibility(View.GONE);
            txtBearing.setVisibility(View.GONE);
            return;
        }
        double dist = oT.Geo.getDistance(wpCoords, activity.userCoords);
        String distance = oT.Conversion.format(activity, dist,"m", sDistanceUnit, 0, false);
        // A formatted distance of "0" hides the whole bearing line, just as a missing user
        // position does.
        if(distance.equals("0")){
            imgBearing.setVisibility(View.GONE);
            txtBearing.setVisibility(View.GONE);
            return;
        }
        imgBearing.setVisibility(View.VISIBLE);
        txtBearing.setVisibility(View.VISIBLE);

        // Bearing runs from the user to the waypoint. The text shows distance, unit and a 16-point
        // cardinal direction.
        double gpsBearing = oT.Geo.getBearing(activity.userCoords, wpCoords);
        txtBearing.setText(distance + " " + oT.Conversion.getUnit2Display(activity, 2.0, sDistanceUnit) + " " + oT.Geo.getCardinalDirectionString(activity, gpsBearing, GeoEnum.CardinalDirectionResolution.IntermdiatePoints16));
        // A negative heading means no heading is known: the text stays visible but the arrow is
        // hidden.
        if(activity.userHeading<0){
            imgBearing.setVisibility(View.GONE);    // TODO Maybe just show the indicator without the arrow?
            return;
        }

        int iTheme;
        // Colour tells the heading type apart: blue for magnetic, magenta for any other type.
        if(activity.userHeadingType== WaypointDialogActivity.eUserHeadingTypes.MAGNETIC) iTheme = R.style.BearingIndicatorBlue;
        else iTheme = R.style.BearingIndicatorMagenta;

        // The arrow turns by bearing minus heading, so it points relative to where the user faces.
        // Example: bearing 90 with heading 30 gives a 60-degree rotation.
        Bitmap iconBitmap = oT.Graphics.rotateBitmap(activity, R.drawable.ic_bearing_indicator, (float)gpsBearing-activity.userHeading, oT.getTheme(activity, iTheme));
        imgBearing.setImageBitmap(iconBitmap);
        imgBearing.setVisibility(View.VISIBLE);
    }
}
