/*
 * Builds the contents of the waypoint dialog for an airport, or for the "direct to origin" point,
 * which is shown as bare coordinates. The two factory methods store an id and a fuel-tab flag in
 * the fragment arguments. getWaypointBase reads that id back and returns either the plain
 * coordinates or an airport looked up through Data.aip. fillView inflates the layout and fills the
 * airport details: identifiers, frequencies, traffic pattern summary, runways and a weather
 * button. When the waypoint is part of the route and the aircraft is powered, fillView also fills
 * a planning section with planned altitude, arriving fuel, leaving fuel and refueling. The fields
 * mFuel_Arriving and mFuel_Leaving are shared by fillView, its fuel text watcher and
 * updateRefuelingView, so both must be set before the refueling view is drawn.
 */
package com.caldevan.aviamap.waypoints.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import co.melvetro.aip.CommFrequency;
import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.Runway;
import co.melvetro.aip.trafficpattern.TrafficPattern;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.Fuel;
import com.caldevan.aviamap.databinding.FragmentWaypointAirportBinding;
import com.caldevan.aviamap.databinding.ViewWaypointFuelBinding;
import com.caldevan.aviamap.databinding.ViewWaypointRunwayDetailBinding;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies only the airport-specific content; the argument bundle, getWaypoint and
 * getNewInstanceArgs come from WaypointFragmentBase.
 */
public class AirportFragment extends WaypointFragmentBase {

    /**
     * Argument key read in fillView; when true, the planning tab is selected as soon as the tabs
     * are built.
     */
    protected final static String BUNDLE_FUEL_TAB =  "FuelTab";

    /**
     * Fuel on arrival, copied from the end of the previous leg. It is only assigned when legIdx >
     * 0, and updateRefuelingView is only called in that case, so the initial 0 is never used in
     * the refueling difference.
     */
    private double mFuel_Arriving = 0;
    /**
     * Fuel planned on departure, in the same internal quantity as Leg.getFuelAtEnd. It stays null
     * until fillView reaches the leaving-fuel branch, and the text watcher then rewrites it on
     * every edit.
     */
    private Double mFuel_Leaving = null;

    /**
     * Only the airport's id and coordinates are stored; the Airport object itself is looked up
     * again from the database in getWaypointBase.
     */
    public static AirportFragment newInstance(Airport airportBase, double touchRadius, int legIdx, boolean bSelectFuelTab) {
        Bundle args = getNewInstanceArgs(legIdx, airportBase.coords, touchRadius, true);
        args.putString("id", airportBase.id);
        args.putBoolean(BUNDLE_FUEL_TAB, bSelectFuelTab);

        AirportFragment fragment = new AirportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static AirportFragment newInstanceAsDirectToOrigin(Coordinates coords, double touchRadius, int legIdx, boolean bSelectFuelTab) {
        Bundle args = getNewInstanceArgs(legIdx, coords, touchRadius, true);
        // The literal "directToOrigin" is compared in both getWaypointBase and fillView, so all
        // three places must change together.
        args.putString("id", "directToOrigin"); // Custom ID that we will look for later
        args.putBoolean(BUNDLE_FUEL_TAB, bSelectFuelTab);

        AirportFragment fragment = new AirportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Object getWaypointBase(Context ctx, Coordinates coords) {
        // A null bundle or a missing id becomes the empty string, so the equals check below cannot
        // throw; that empty id is then passed to the database lookup unchanged.
        String sWaypointBase_DbID = bundle != null ? bundle.getString("id") : null;
        if(sWaypointBase_DbID == null) sWaypointBase_DbID = "";
        // For direct-to-origin the coordinates themselves serve as the waypoint object, and no
        // database lookup is made.
        if(sWaypointBase_DbID.equals("directToOrigin"))
            return coords;
        else
            return Data.aip.getAirportByID(ctx, sWaypointBase_DbID, coords);
    }

    @Override
    protected boolean showEditButton(){
        return false; //Don't offer to edit airports
    }

    @Override
    public boolean showOverflightPlanningViews(){
        return false; //Don't offer overflight distance and ETA for airports
    }

    @Override
    protected void onEditButtonClicked(){
        //not applicable
    }

    /**
     * Always returns the inflated root view. A failed airport lookup or a missing leg returns it
     * early, before any fields are filled, and the planning section is only built at the end for
     * in-route waypoints.
     */
    @Override
    public View fillView(Activity ctx, SharedPreferences sharedPrefs, Coordinates coords, double touchRadius, int legIdx, boolean bInRoute, LayoutInflater inflater, ViewGroup container ){
        FragmentWaypointAirportBinding ui = FragmentWaypointAirportBinding.inflate(inflater, container,false);

        String sWaypointBase_DbID = bundle != null ? bundle.getString("id") : null;
        if(sWaypointBase_DbID == null) sWaypointBase_DbID = "";
        boolean bIsDirectToOrigin = sWaypointBase_DbID.equals("directToOrigin");
        // The Airport cast is skipped for direct-to-origin, because in that case getWaypointBase
        // yields plain Coordinates rather than an Airport.
        Airport airport = bIsDirectToOrigin ? null : (Airport) getWaypoint(ctx, coords);
        boolean bSelectFuelTab = bundle.getBoolean(BUNDLE_FUEL_TAB);




        // An unknown airport id leaves the dialog with the unfilled layout.
        if(!bIsDirectToOrigin && airport == null)
            return ui.getRoot();

        // A negative legIdx skips this check. A non-negative index with no leg in the active route
        // returns the unfilled layout.
        if(legIdx >= 0){
            Route route = ActiveRoute.get(ctx);
            Leg leg = route.getLeg(legIdx);
            if(leg == null)
                return ui.getRoot();
        }

        UnitPrefs unitPrefs = UnitPrefs.getInstance(ctx);

        // Direct-to-origin has no database record, so every airport-only row is hidden and only
        // the fixed title and the coordinates remain.
        if(bIsDirectToOrigin){
            ui.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(R.string.directToOrigin);
            ui.WaypointDialogCoordinates.setText(oT.Geo.formatCoords(ctx, coords));
            ui.WaypointDialogAirportType.setVisibility(View.GONE);
            ui.WaypointDialogAirportTypeHead.setVisibility(View.GONE);
            ui.WaypointDialogElevation.setVisibility(View.GONE);
            ui.WaypointDialogElevationHead.setVisibility(View.GONE);
            ui.WaypointDialogIdent.setVisibility(View.GONE);
            ui.WaypointDialogIdentHead.setVisibility(View.GONE);
            ui.WaypointDialogNationalID.setVisibility(View.GONE);
            ui.WaypointDialogNationalIDHead.setVisibility(View.GONE);
            ui.WaypointDialogFrequencies.setVisibility(View.GONE);
            ui.WaypointDialogFrequenciesHead.setVisibility(View.GONE);
            ui.WaypointDialogTrafficPattern.setVisibility(View.GONE);
            ui.WaypointDialogTrafficPatternHead.setVisibility(View.GONE);
            ui.WaypointDialogRunwaysList.setVisibility(View.GONE);
            ui.WaypointDialogRunwaysHead.setVisibility(View.GONE);
            ui.WaypointDialogHeliSurface.setVisibility(View.GONE);
            ui.WaypointDialogHeliSurfaceHead.setVisibility(View.GONE);
            ui.WaypointDialogGetWeather.setVisibility(View.GONE);
            ui.WaypointDialogScheduledService.setVisibility(View.GONE);
            ui.WaypointDialogPrivateUseOnly.setVisibility(View.GONE);
        }
        else {
            String name = airport.name;
            // For private-only airports, an appendix is added to the title in addition to the
            // separate private-use row further down.
            if (airport.map.usage == Airport.UsageTypes.PrivateOnly)
                name = name + " " + getString(R.string.WaypointDialog_HeadAirport_PrivateUseOnly_Appendix);

            ui.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(name);
            ui.WaypointDialogAirportType.setText(airport.getTypeString(ctx));
            ui.WaypointDialogCoordinates.setText(oT.Geo.formatCoords(ctx, airport.coords));


            //---- Internal ID (only usually shown to developers, so it defaults to false)

            boolean bInternalDB_Show = sharedPrefs.getBoolean("pref_dev_showInternalIDs", false);
            // This developer preference defaults to off, so the database id row is normally
            // hidden.
            if (bInternalDB_Show) {
                ui.WaypointDialogInternalID.setText(airport.id);
                ui.WaypointDialogInternalID.setVisibility(View.VISIBLE);
                ui.WaypointDialogInternalIDHead.setVisibility(View.VISIBLE);
            } else {
                ui.WaypointDialogInternalID.setVisibility(View.GONE);
                ui.WaypointDialogInternalIDHead.setVisibility(View.GONE);
            }

            Tools.fillElevation(ctx, ui.WaypointDialogElevation, ui.WaypointDialogElevationHead, airport.coords, touchRadius, airport.ele_ft);


            // The ICAO code is required for the ident row, and the IATA code is only appended to
            // it. For example, icao "ABCD" with iata "XYZ" shows "ABCD (XYZ)" under the layout's
            // default header. Without IATA the header is relabelled "ICAO". Without ICAO the row
            // is hidden, even if an IATA code exists.
            if (airport.icao.isEmpty() == false) {
                String s = airport.icao;
                if (airport.iata.isEmpty() == false) {
                    s += " (" + airport.iata + ")";
                }
                else
                    ui.WaypointDialogIdentHead.setText("ICAO");
                ui.WaypointDialogIdent.setText(s);
            } else {
                ui.WaypointDialogIdent.setVisibility(View.GONE);
                ui.WaypointDialogIdentHead.setVisibility(View.GONE);
            }

            if (airport.nationalID.isEmpty() == false) {
                ui.WaypointDialogNationalID.setText(airport.nationalID);
            } else {
                ui.WaypointDialogNationalID.setVisibility(View.GONE);
                ui.WaypointDialogNationalIDHead.setVisibility(View.GONE);
            }

            // Civil frequencies are shown unless the setting is "military", and military ones are
            // shown unless it is "civil". The default "civil" therefore lists only civil
            // frequencies, "military" lists only military ones, and any other value lists both.
            String spectrumSetting = sharedPrefs.getString("pref_FrequencySpectrum", "civil");
            boolean hideMil = spectrumSetting.equals("military");
            boolean hideCiv = spectrumSetting.equals("civil");
            String frequencies = "";

            for (CommFrequency freq : airport.map.frequencies) {
                // ILS frequencies are left out of this list; they appear per runway end in the
                // landing-aid rows built by getLandingAidsView.
                if (freq.type.contains("ILS"))
                    continue;

                // Because && binds tighter than ||, this reads as (civil and not hidden) or
                // (military and not hidden). Frequencies whose user_type is neither Civil nor
                // Military are never listed.
                if (freq.user_type == CommFrequency.eUser.Civil && !hideMil || freq.user_type == CommFrequency.eUser.Military && !hideCiv) {
                    // Entries are joined with newlines, with no leading or trailing separator.
                    if (!frequencies.isEmpty())
                        frequencies += "\n";

                    frequencies += freq.getDisplayString();
                }
            }

            if (frequencies.isEmpty() == false) {

                ui.WaypointDialogFrequencies.setText(frequencies);

            } else {
                ui.WaypointDialogFrequencies.setVisibility(View.GONE);
                ui.WaypointDialogFrequenciesHead.setVisibility(View.GONE);
            }

            // An empty string from getTrafficPatternInfo means no pattern has an altitude, and the
            // row is hidden.
            String sTrafficPatternInfo = getTrafficPatternInfo(ctx, airport);
            if(!sTrafficPatternInfo.isEmpty()){
                ui.WaypointDialogTrafficPattern.setText(sTrafficPatternInfo);
            }else{
                ui.WaypointDialogTrafficPattern.setVisibility(View.GONE);
                ui.WaypointDialogTrafficPatternHead.setVisibility(View.GONE);
            }


            // The scheduled-service row is hidden unless the flag is set.
            if (airport.map.sheduled_service == false) {
                ui.WaypointDialogScheduledService.setVisibility(View.GONE);
            }

            if (airport.map.usage != Airport.UsageTypes.PrivateOnly) {
                ui.WaypointDialogPrivateUseOnly.setVisibility(View.GONE);
            }

            //----------------------------------------------------------
            // Fill runways information

            if (airport.map.runways.isEmpty() == false) {
                //Heliports and balloonports: show only the surface of the first runway
                if (airport.type == Airport.AirportTypes.heliport || airport.type == Airport.AirportTypes.heli_clinic || airport.type == Airport.AirportTypes.heli_military || airport.type == Airport.AirportTypes.balloonport) {
                    // For helicopter and balloon sites only the first runway's surface is shown,
                    // in the dedicated surface row; the runway list stays hidden.
                    ui.WaypointDialogRunwaysHead.setVisibility(View.GONE);
                    ui.WaypointDialogRunwaysList.setVisibility(View.GONE);
                    ui.WaypointDialogHeliSurface.setText(airport.map.runways.get(0).getSurfaceString(ctx));
                } else {
                    ui.WaypointDialogHeliSurfaceHead.setVisibility(View.GONE);
                    ui.WaypointDialogHeliSurface.setVisibility(View.GONE);

                    // Each runway gets its own inflated detail row, appended to the runway list at
                    // the end of this loop body.
                    for (Runway rw : airport.map.runways) {
                        String rwIdent = rw.name;

                        ViewWaypointRunwayDetailBinding uiRW = ViewWaypointRunwayDetailBinding.inflate(inflater, container, false);

                        // 1. Directions

                        boolean bIsOmniDirectionalRW = rw.name.equals("ALL/WAY");
                        // The "ALL/WAY" runway has no directions, so the heading text is hidden
                        // and the ident stays rw.name.
                        if (bIsOmniDirectionalRW)
                            uiRW.RunwayHDG.setVisibility(View.GONE);
                        else {
                            String sHeading;
                            // A negative heading means that end has no heading. With both known,
                            // the lower heading is listed first. For example, lowerEnd at 250°
                            // "25" and higherEnd at 70° "07" give "70°/250°" and, when rw.name is
                            // empty, ident "07/25". With one end known only that end is used;
                            // otherwise the higherEnd values are used.
                            if (rw.lowerEnd.heading >= 0 && rw.higherEnd.heading >= 0) {
                                if (rw.lowerEnd.heading < rw.higherEnd.heading) {
                                    if (rwIdent.isEmpty())
                                        rwIdent = rw.lowerEnd.ident + "/" + rw.higherEnd.ident;
                                    sHeading = rw.lowerEnd.heading + "°" + "/" + rw.higherEnd.heading + "°";
                                } else {
                                    if (rwIdent.isEmpty())
                                        rwIdent = rw.higherEnd.ident + "/" + rw.lowerEnd.ident;
                                    sHeading = rw.higherEnd.heading + "°" + "/" + rw.lowerEnd.heading + "°";
                                }
                            } else if (rw.lowerEnd.heading >= 0) {
                                if (rwIdent.isEmpty())
                                    rwIdent = rw.lowerEnd.ident;
                                sHeading = rw.lowerEnd.heading + "°";
                            } else {
                                if (rwIdent.isEmpty())
                                    rwIdent = rw.higherEnd.ident;
                                sHeading = rw.higherEnd.heading + "°";
                            }
                            // The ident derived from the ends only replaces an empty rw.name; a
                            // non-empty name is always kept as is.
                            uiRW.RunwayHDG.setText(sHeading);
                        }

                        // 2. Name of the runway, if it is not displayed already (directions component may be invisible above)

                        uiRW.RunwayIdent.setText(rwIdent);

                        // 3. Operations

                        if (rw.operation != Runway.Operations.Active) {
                            // Any status other than Active strikes through the ident and fills the
                            // {operations} placeholder of the localized template with the runway's
                            // operation text.
                            uiRW.RunwayIdent.setPaintFlags(uiRW.RunwayIdent.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            String sOperations = ctx.getString(R.string.WaypointDialog_RunwayOperations).replace("{operations}", rw.getOperationString(ctx));
                            uiRW.RunwayOperations.setText(sOperations);
                        } else
                            uiRW.RunwayOperations.setVisibility(View.GONE);

                        // 4. Other info
                        if (rw.length_ft > 0 || rw.surface != Runway.RunwayTypes.Unknown) {

                            // Width is only shown together with a known length. For example, 3000
                            // ft by 45 ft, with the user's length unit, gives "<length>x<width>
                            // <unit> " followed by the surface text. The trailing space keeps the
                            // dimensions apart from the surface string.
                            String dimensions = "";
                            if (rw.length_ft > 0) {
                                // A precision of 0 formats the converted dimensions without
                                // decimals.
                                final int precision = 0;
                                String lenghthUnitInternalString = "ft";
                                String lengthUnit2Display = unitPrefs.getUnitDimensions();
                                dimensions += oT.Conversion.format(ctx, rw.length_ft, lenghthUnitInternalString, lengthUnit2Display, precision, false);
                                if (rw.width_ft > 0) {
                                    dimensions += "x" + oT.Conversion.format(ctx, rw.width_ft, lenghthUnitInternalString, lengthUnit2Display, precision, false);
                                }
                                dimensions += " " + oT.Conversion.getUnit2Display(ctx, 2, lengthUnit2Display) + " ";
                            }

                            String desc = dimensions + rw.getSurfaceString(ctx);

                            uiRW.RunwayDescription.setText(desc);
                        } else
                            uiRW.RunwayDescription.setVisibility(View.GONE);


                        // 5. Add landing aid views
                        List<View> landingAidViews = new ArrayList<>();
                        // The direction list is cleared before the zero, one or two landing-aid
                        // rows are added.
                        uiRW.RunwayDirectionsList.removeAllViews();

                        // A landing-aid row is only made for a runway end that has a PAPI or an
                        // ILS frequency above zero.
                        if (rw.lowerEnd.PAPI || rw.lowerEnd.ILS_freqquency_khz > 0)
                            landingAidViews.add(getLandingAidsView(ctx, rw.lowerEnd));
                        if (rw.higherEnd.PAPI || rw.higherEnd.ILS_freqquency_khz > 0)
                            landingAidViews.add(getLandingAidsView(ctx, rw.higherEnd));

                        if(landingAidViews.size() == 1)
                            uiRW.RunwayDirectionsList.addView(landingAidViews.get(0));
                        else if(landingAidViews.size() == 2){
                            // With both ends present, the rows are ordered by heading, lowest
                            // first, which matches the order of the heading text above.
                            if(rw.lowerEnd.heading < rw.higherEnd.heading){
                                uiRW.RunwayDirectionsList.addView(landingAidViews.get(0));
                                uiRW.RunwayDirectionsList.addView(landingAidViews.get(1));
                            } else{
                                uiRW.RunwayDirectionsList.addView(landingAidViews.get(1));
                                uiRW.RunwayDirectionsList.addView(landingAidViews.get(0));
                            }
                        }

                        ui.WaypointDialogRunwaysList.addView(uiRW.getRoot());

                    }
                }
            } else {
                ui.WaypointDialogRunwaysHead.setVisibility(View.GONE);
                ui.WaypointDialogRunwaysList.setVisibility(View.GONE);
                ui.WaypointDialogHeliSurfaceHead.setVisibility(View.GONE);
                ui.WaypointDialogHeliSurface.setVisibility(View.GONE);
            }


            //----------------------------------------------------------
            // Weather button

            if (airport.map.bWeatherStation) {

                // This is the Airport reference captured by the click listener below.
                Airport finalAirport = airport;
                ui.WaypointDialogGetWeather.setVisibility(View.VISIBLE);
                ui.WaypointDialogGetWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // -1 means no error. The weather app must be installed and report a
                        // package version of at least 122. Otherwise an alert offers to open its
                        // store page, and the cancel button does nothing.
                        int error = -1;
                        if (!oT.Device.isPackageInstalled(ctx, "com.caldevan.aviationweather"))
                            error = R.string.WaypointDialog_Weather_NotInstalled;
                        else if (oT.Device.getPackageVersion(ctx, "com.caldevan.aviationweather") < 122)
                            error = R.string.WaypointDialog_Weather_OutOfDate;

                        if (error != -1) {
                            oT.Alert.TwoButtonsNoTitle(ctx, error,
                                    R.string.WaypointDialog_Weather_OpenPlayStore,
                                    co.melvetro.ot.R.string.cancel, (dialogInterface, i) ->
                                            oT.Intent.openGooglePlayForApp(ctx, "com.caldevan.aviationweather")
                                    , (dialogInterface, i) ->
                                    {
                                    });
                        } else {
                            // An explicit component intent to the weather app's inter-app entry
                            // point, passing the airport's weather ICAO and its coordinates so the
                            // app can open the detail screen.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setComponent(new ComponentName("com.caldevan.aviationweather",
                                    "com.caldevan.aviationweather.InterAppInterface"));
                            intent.putExtra("task", "launch_detail_activity");
                            intent.putExtra("icao", finalAirport.map.weather_icao);
                            intent.putExtra("lat", finalAirport.coords.lat());
                            intent.putExtra("lng", finalAirport.coords.lng());
                            intent.putExtra("from_avia_maps", true);
                            startActivity(intent);
                        }
                    }
                });

            } else
                ui.WaypointDialogGetWeather.setVisibility(View.GONE);

        }


        //--------------------------------------------------------
        // If in Route, then fill planning tabs

        Route route = ActiveRoute.get(ctx);
        // The planning section is skipped entirely for aircraft that are not powered, even if the
        // waypoint is in the route.
        AircraftModel pilot = route.getAircraftModel(ctx);

        if(bInRoute && pilot.isPowered()) {

            //Setup Tabs

            if(ui.tabhost == null)
                ui.WaypointDialogPlanningContainer.setVisibility(View.VISIBLE); // Layout without tabs
            else {
                // TabHost.setup() must run before addTab when the host is not inside a
                // TabActivity. The two tabs reuse the AIP and planning containers already present
                // in the layout.
                ui.tabhost.setup();

                TabHost.TabSpec spec = ui.tabhost.newTabSpec("TabAIP");
                spec.setContent(R.id.WaypointDialog_AirportContainer);
                spec.setIndicator(getString(R.string.waypointDialog_Tab_AIP));
                ui.tabhost.addTab(spec);

                spec = ui.tabhost.newTabSpec("TabPlanning");
                spec.setContent(R.id.WaypointDialog_PlanningContainer);
                spec.setIndicator(getString(R.string.waypointDialog_Tab_Planning));
                ui.tabhost.addTab(spec);

                // Both tab indicators are forced to 30dp in height with no padding.
                int cTabHeight = oT.Graphics.cDP2PX(ctx, 30);
                ui.tabhost.getTabWidget().getChildAt(0).getLayoutParams().height = cTabHeight;
                oT.Views.setPadding(ctx, ui.tabhost.getTabWidget().getChildAt(0), 0, 0, 0, 0);
                ui.tabhost.getTabWidget().getChildAt(1).getLayoutParams().height = cTabHeight;
                oT.Views.setPadding(ctx, ui.tabhost.getTabWidget().getChildAt(1), 0, 0, 0, 0);

                // The inactive container is made INVISIBLE rather than GONE, so both containers
                // keep their layout space.
                ui.tabhost.setOnTabChangedListener(tabId ->
                {
                    if ("TabAIP".equals(tabId)) {
                        ui.WaypointDialogAirportContainer.setVisibility(View.VISIBLE);
                        ui.WaypointDialogPlanningContainer.setVisibility(View.INVISIBLE);
                    } else {
                        ui.WaypointDialogAirportContainer.setVisibility(View.INVISIBLE);
                        ui.WaypointDialogPlanningContainer.setVisibility(View.VISIBLE);

                    }
                });

                // Selecting by tag only works after both tabs have been added above.
                if(bSelectFuelTab)
                    ui.tabhost.setCurrentTabByTag("TabPlanning");
            }

            // Arriving: Altitude

            ui.waypointDialogPlannedAltitude.setLeg(route, legIdx);
            // The altitude editor is bound to this leg but only shown when the aircraft model
            // supports climb and descent; confirmChanges is still called on confirm.
            ui.waypointDialogPlannedAltitude.setVisibility(pilot.supportsClimbAndDescent()? View.VISIBLE : View.GONE);

            // Fuel
            // Arriving: at the uppermost part

            String sUnitFuel = unitPrefs.getUnitFuel();
            // Fuel properties convert between internal quantities and the display strings used in
            // the fuel fields and the refueling view.
            Fuel fuelProps = route.getAircraftModel(ctx).getFuelProperties();

            // The first waypoint (legIdx 0) has no previous leg, so its arrival row is hidden and
            // mFuel_Arriving stays 0.
            if (legIdx > 0) {
                ui.waypointDialogFuelContainer.waypointDialogFuelArrivalContainer.setVisibility(View.VISIBLE);
                mFuel_Arriving = route.getLeg(legIdx - 1).getFuelAtEnd();

                TextView txtVal = ui.waypointDialogFuelContainer.waypointDialogFuelArrivalVal;
                TextView txtHead = ui.waypointDialogFuelContainer.waypointDialogFuelArrivalHead;
                TextView txtUnit = ui.waypointDialogFuelContainer.waypointDialogFuelArrivalUnit;
                ImageView imgGas = ui.waypointDialogFuelContainer.waypointDialogFuelArrivalImg2;
                ImageView imgArrow = ui.waypointDialogFuelContainer.waypointDialogFuelArrivalImg1;

                txtVal.setText(fuelProps.getDisplayStringQuantity(ctx, mFuel_Arriving, false));
                txtUnit.setText(oT.Conversion.getUnit2Display(ctx, mFuel_Arriving, sUnitFuel));


                // A remaining fuel of zero or less colors the whole arrival row red.
                if (mFuel_Arriving > 0) {
                    txtVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                    txtHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                    txtUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                    oT.Views.setImageTint(imgGas, co.melvetro.ot.R.color.TextColorBlack);
                    oT.Views.setImageTint(imgArrow, co.melvetro.ot.R.color.TextColorBlack);
                } else {
                    txtVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                    txtHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                    txtUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                    oT.Views.setImageTint(imgGas, co.melvetro.ot.R.color.TextColorRed);
                    oT.Views.setImageTint(imgArrow, co.melvetro.ot.R.color.TextColorRed);
                }
            } else {
                ui.waypointDialogFuelContainer.waypointDialogFuelArrivalContainer.setVisibility(View.GONE);
            }

            // Leaving (at the lowermost part)

            // Mostly =Arriving - mission to here, unless there was a refueling

            if(legIdx >= route.getLegCount() - 1 && !(legIdx == 0 && route.getLegCount() == 1)){ //last waypoint, no leaving fuel
                ui.waypointDialogFuelContainer.waypointDialogFuelDepartureContainer.setVisibility(View.GONE);
                Button btnConfirm = ui.waypointDialogPlanningConfirm;
                btnConfirm.setVisibility(View.VISIBLE);
                btnConfirm.setOnClickListener(v -> {
                    ui.waypointDialogPlannedAltitude.confirmChanges();
                    ctx.finish();
                });
            }
            else {
                ui.waypointDialogFuelContainer.waypointDialogFuelDepartureContainer.setVisibility(View.VISIBLE);
                Leg leg = route.getLeg(legIdx);

                EditText txtVal = ui.waypointDialogFuelContainer.waypointDialogFuelDepartureVal;
                TextView txtUnit = ui.waypointDialogFuelContainer.waypointDialogFuelDepartureUnit;
                TextView txtHead = ui.waypointDialogFuelContainer.waypointDialogFuelDepartureHead;
                ImageView imgGas = ui.waypointDialogFuelContainer.waypointDialogFuelDepartureImg2;
                ImageView imgArrow = ui.waypointDialogFuelContainer.waypointDialogFuelDepartureImg3;

                // The hint shows the arriving fuel, or the model's maximum fuel at the first
                // waypoint. An empty field therefore reads as "same as hint", and that default is
                // what mFuel_Leaving falls back to.
                double mFuel_Arriving_For_Hint = (legIdx > 0) ? mFuel_Arriving : route.getAircraftModel(ctx).getMaxFuelMass();
                txtVal.setHint(fuelProps.getDisplayStringQuantity(ctx, mFuel_Arriving_For_Hint, false));

                // A stored leaving fuel is shown as text. Otherwise the field is left empty so the
                // hint appears, and the default quantity is used for coloring and refueling.
                if(leg.Fuel_Leaving != null) {
                    mFuel_Leaving = leg.Fuel_Leaving;
                    txtVal.setText(fuelProps.getDisplayStringQuantity(ctx, mFuel_Leaving, false));
                }
                else {
                    mFuel_Leaving = mFuel_Arriving_For_Hint;
                    txtVal.setText("");
                }

                txtUnit.setText(oT.Conversion.getUnit2Display(ctx, mFuel_Leaving, sUnitFuel));

                if (mFuel_Leaving > 0) {
                    txtVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                    txtHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                    txtUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                    oT.Views.setImageTint(imgGas, co.melvetro.ot.R.color.TextColorBlack);
                    oT.Views.setImageTint(imgArrow, co.melvetro.ot.R.color.TextColorBlack);
                } else {
                    txtVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                    txtHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                    txtUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                    oT.Views.setImageTint(imgGas, co.melvetro.ot.R.color.TextColorRed);
                    oT.Views.setImageTint(imgArrow, co.melvetro.ot.R.color.TextColorRed);
                }

                // The maximum and the default are captured once here and used by the watcher on
                // every edit.
                double FuelSI_max = route.getAircraftModel(ctx).getMaxFuelMass();
                double FuelSI_Default = mFuel_Arriving_For_Hint;
                txtVal.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // An empty text falls back to the default. Typed values above the maximum
                        // are clamped, and the field is rewritten with the maximum. That rewrite
                        // fires this method again; the second pass parses the maximum's own
                        // display string, so the equality check stops further rewrites.
                        String sFuelDisplay = editable.toString();

                        if (sFuelDisplay.isEmpty())
                            mFuel_Leaving = FuelSI_Default;
                        else {
                            mFuel_Leaving = fuelProps.fromDisplayStringQuantity(ctx, sFuelDisplay);
                            if(mFuel_Leaving > FuelSI_max){
                                mFuel_Leaving = FuelSI_max;
                                String sMaxFuelDisplay = fuelProps.getDisplayStringQuantity(ctx, mFuel_Leaving, false);
                                if(!sFuelDisplay.equals(sMaxFuelDisplay))
                                    txtVal.setText(sMaxFuelDisplay); //Note this would normally re-fire this afterTextChanged event
                            }
                        }

                        // The refueling difference needs a real arrival value, so it is only
                        // recomputed past the first waypoint.
                        if (legIdx > 0) {
                            updateRefuelingView(ctx, ui.waypointDialogFuelContainer);
                        }

                        if (mFuel_Leaving > 0) {
                            txtVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                            txtHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                            txtUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
                            oT.Views.setImageTint(imgGas, co.melvetro.ot.R.color.TextColorBlack);
                            oT.Views.setImageTint(imgArrow, co.melvetro.ot.R.color.TextColorBlack);
                        } else {
                            txtVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                            txtHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                            txtUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
                            oT.Views.setImageTint(imgGas, co.melvetro.ot.R.color.TextColorRed);
                            oT.Views.setImageTint(imgArrow, co.melvetro.ot.R.color.TextColorRed);
                        }
                    }
                });
                // Confirm re-parses the field rather than using mFuel_Leaving. An empty field
                // stores null, meaning no explicit leaving fuel, instead of the default. Larger
                // values are clamped to the maximum, and the activity closes after saving.
                Button btnConfirm = ui.waypointDialogPlanningConfirm;
                btnConfirm.setVisibility(View.VISIBLE);
                btnConfirm.setOnClickListener(v -> {
                    ui.waypointDialogPlannedAltitude.confirmChanges();

                    String sFuelDisplay = txtVal.getText().toString();
                    Route rt = ActiveRoute.get(ctx);
                    if(sFuelDisplay.isEmpty())
                        rt.setFuelLeavingForLeg(ctx, null, legIdx);
                    else{
                        double fuelSI = fuelProps.fromDisplayStringQuantity(ctx, sFuelDisplay);
                        if(fuelSI > rt.getAircraftModel(ctx).getMaxFuelMass()){
                             rt.setFuelLeavingForLeg(ctx, rt.getAircraftModel(ctx).getMaxFuelMass(), legIdx);
                        }else{
                            rt.setFuelLeavingForLeg(ctx, fuelSI, legIdx);
                        }
                    }
                    ctx.finish();
                });
            }

            // Refueling between Arriving and Leaving

            if (legIdx > 0 && legIdx < route.getLegCount() - 1) { //In between
                // For example, a route with 4 legs shows refueling for legIdx 1 and 2 only.
                ui.waypointDialogFuelContainer.waypointDialogFuelRefuelingContainer.setVisibility(View.VISIBLE);
                updateRefuelingView(ctx, ui.waypointDialogFuelContainer);
            }else{
                ui.waypointDialogFuelContainer.waypointDialogFuelRefuelingContainer.setVisibility(View.GONE);
            }
        }
        else{ //No Planning
            // The tab bar is absent in the layout variant without tabs, so it is only hidden when
            // present.
            if(ui.tabs != null) ui.tabs.setVisibility(View.GONE);
            ui.WaypointDialogPlanningContainer.setVisibility(View.GONE);
        }

        return ui.getRoot();
    }

    /**
     * Builds one landing-aid row for a runway end. When the end has no ident, one is derived from
     * the heading: it is divided by 10, rounded, and padded to two digits. For example, 67° gives
     * 6.7, then 7, then "07", and 355° gives 35.5, then 36, then "36". The aids text joins "PAPI"
     * and the ILS frequency with ", ".
     */
    private View getLandingAidsView(Context ctx, Runway.clsRWStartPoint rwDirection){

        View view = View.inflate(ctx, R.layout.view_waypoint_runway_detail_direction, null);

        String sIdent = rwDirection.ident;
        if(sIdent.isEmpty()) {
            sIdent = String.valueOf(Math.round(rwDirection.heading/10f));
            if(sIdent.length() < 2)
                sIdent = "0"+sIdent;
        }
        oT.Views.setFieldText(view, R.id.Runway_Direction_Ident, sIdent);

        String sLandingAids = "";

        if (rwDirection.PAPI)
            sLandingAids += "PAPI";
        if (rwDirection.ILS_freqquency_khz > 0) {
            if (!sLandingAids.isEmpty())
                sLandingAids += ", ";
            sLandingAids += rwDirection.getILSFrequency2Display();
        }
        oT.Views.setFieldText(view, R.id.Runway_Direction_LandingAids, sLandingAids);

        return view;
    }


    /**
     * Refueling is leaving minus arriving fuel, read from the shared fields. For example, arriving
     * 40 and leaving 60 give 20, shown in black; leaving 30 gives -10, shown in red. An arrival of
     * zero or less is also shown in red.
     */
    private void updateRefuelingView(Context ctx, ViewWaypointFuelBinding ui) {
        AircraftModel pilot = ActiveRoute.get(ctx).getAircraftModel(ctx);
        Fuel fuelProps = pilot.getFuelProperties();

        double mFuel_Refuel = mFuel_Leaving - mFuel_Arriving;

        ui.waypointDialogFuelRefuelingVal.setText(fuelProps.getDisplayStringQuantity(ctx, mFuel_Refuel, false));
        ui.waypointDialogFuelRefuelingUnit.setText(oT.Conversion.getUnit2Display(ctx, mFuel_Refuel, UnitPrefs.getInstance(ctx).getUnitFuel()));

        if (mFuel_Refuel >= 0 && mFuel_Arriving > 0) {
            ui.waypointDialogFuelRefuelingVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
            ui.waypointDialogFuelRefuelingHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
            ui.waypointDialogFuelRefuelingUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorBlack));
            oT.Views.setImageTint(ui.waypointDialogFuelRefuelingImg2, co.melvetro.ot.R.color.TextColorBlack);
        } else {
            ui.waypointDialogFuelRefuelingVal.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
            ui.waypointDialogFuelRefuelingHead.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
            ui.waypointDialogFuelRefuelingUnit.setTextColor(oT.getColor(ctx, co.melvetro.ot.R.color.TextColorRed));
            oT.Views.setImageTint(ui.waypointDialogFuelRefuelingImg2, co.melvetro.ot.R.color.TextColorRed);
        }
    }


    /**
     * Two passes over the airport's patterns, skipping those without an altitude. The first pass
     * counts, per class, how often the altitude differs from the previous pattern of that class,
     * so altitudes A, B, A count 3. If any class counts more than 1, runway names are added to
     * every entry. The second pass builds one string per class, and the strings are joined with
     * newlines in the order motor, ultralight, glider.
     */
    private String getTrafficPatternInfo(Context ctx, Airport airport){
        List<TrafficPattern> trafficPatterns = Data.aip.getTrafficPatternsByAirport(ctx, airport);
        if(trafficPatterns.isEmpty())
            return "";

        UnitPrefs prefs = UnitPrefs.getInstance(ctx);
        String sAltitudeUnit = prefs.getUnitHeightAndAltitude();

        PolygonDataType.HeightLimit LastMotorAltitude = null, LastUltraLightAltitude = null, LastGliderAltitude = null;
        int cMotorAltitudes = 0, cUltralightAltitudes = 0, cGliderAltitudes = 0;
        for(TrafficPattern tp : trafficPatterns){
            if(tp.Altitude==null)
                continue;

            if(tp.Class == TrafficPattern.eClass.Motor && (LastMotorAltitude == null || !LastMotorAltitude.equals(tp.Altitude))) {
                cMotorAltitudes++;
                LastMotorAltitude = tp.Altitude;
            }
            else if(tp.Class == TrafficPattern.eClass.UltraLight && (LastUltraLightAltitude == null || !LastUltraLightAltitude.equals(tp.Altitude))) {
                cUltralightAltitudes++;
                LastUltraLightAltitude = tp.Altitude;
            }
            else if(tp.Class == TrafficPattern.eClass.Glider && (LastGliderAltitude == null || !LastGliderAltitude.equals(tp.Altitude))) {
                cGliderAltitudes++;
                LastGliderAltitude = tp.Altitude;
            }
        }
        boolean bIndicateRunwayIdent = cMotorAltitudes > 1 || cUltralightAltitudes > 1 || cGliderAltitudes > 1; //Show Runway Ident only if there are multiple altitudes

        String sMotor = "", sUltraLight = "", sGlider = "";
        for(TrafficPattern tp : trafficPatterns){
            if(tp.Altitude==null)
                continue;

            if(tp.Class == TrafficPattern.eClass.Motor)
                sMotor = getTrafficPatternAltitudeString(ctx, tp, airport, sMotor, bIndicateRunwayIdent, sAltitudeUnit);
            else if(tp.Class == TrafficPattern.eClass.UltraLight)
                sUltraLight = getTrafficPatternAltitudeString(ctx, tp, airport, sUltraLight, bIndicateRunwayIdent, sAltitudeUnit);
            else if(tp.Class == TrafficPattern.eClass.Glider)
                sGlider = getTrafficPatternAltitudeString(ctx, tp, airport, sGlider, bIndicateRunwayIdent, sAltitudeUnit);
        }

        // Class labels are only prefixed when at least two classes have an altitude; a single
        // class is shown without a label.
        boolean bShowClassDescriptors = (cMotorAltitudes > 0 && (cUltralightAltitudes > 0 || cGliderAltitudes > 0)) || (cUltralightAltitudes > 0 && cGliderAltitudes > 0);

        if(!sMotor.isEmpty())
            sMotor = (bShowClassDescriptors ? ctx.getString(R.string.WaypointDialog_TrafficPattern_Motor)+" " : "")+sMotor;
        String sRet = sMotor;

        if(!sUltraLight.isEmpty())
            sUltraLight = (!sRet.isEmpty() ? "\n" : "") + (bShowClassDescriptors ? ctx.getString(R.string.WaypointDialog_TrafficPattern_Ultralight)+" " : "")+sUltraLight;
        sRet += sUltraLight;

        if(!sGlider.isEmpty())
            sGlider = (!sRet.isEmpty() ? "\n" : "") + (bShowClassDescriptors ? ctx.getString(R.string.WaypointDialog_TrafficPattern_Glider)+" " : "")+sGlider;
        sRet += sGlider;

        return sRet;
    }

    /**
     * Without runway names, only the first pattern's altitude in a class is kept, and later
     * patterns return the text so far unchanged. With runway names, each entry is appended after
     * ", " as "<runway name> <altitude>". A runway id that is not found adds the altitude without
     * a name.
     */
    private String getTrafficPatternAltitudeString(Context ctx, TrafficPattern tp, Airport airport, String sSofar, boolean bIndicateRunwayIdent, String sAltitudeUnit){
        if(!bIndicateRunwayIdent && !sSofar.isEmpty())
            return sSofar;

        String sRet = sSofar;

        if(bIndicateRunwayIdent) {
            if(!sRet.isEmpty())
                sRet += ", ";
            Runway rw = airport.map.getRunwayById(tp.AssociatedRunwayID);
            if(rw != null)
                sRet += rw.name+" ";
        }

        sRet += tp.Altitude.toString(ctx, sAltitudeUnit, false);
        return sRet;
    }
}
