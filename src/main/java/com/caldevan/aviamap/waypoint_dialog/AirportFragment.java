/*
 * Builds the airport page of the waypoint dialog: a view with the airport's published data (name,
 * type, identifiers, frequencies, traffic pattern altitudes, runways with landing aids, weather
 * access) and, when the waypoint is in the active route of a powered aircraft, a planning section
 * for altitude and fuel. The factories store an airport ID in the arguments bundle, or a sentinel
 * ID for a direct-to origin that has only coordinates. getWaypointBase turns that ID back into an
 * Airport or bare coordinates, and fillView builds the layout from it. Fuel planning keeps the
 * arriving and leaving quantities in two fields that fillView seeds, the fuel text watcher updates
 * and updateRefuelingView reads to show the difference. Confirming writes altitude and leaving
 * fuel back to the active route and finishes the hosting activity.
 */
package com.caldevan.aviamap.waypoint_dialog;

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
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.ArrayList;
import java.util.List;

public class AirportFragment extends WaypointFragmentBase {

    /**
     * Argument key for opening the dialog on the planning tab; fillView acts on it only when fuel
     * planning is shown and the layout has a tab host.
     */
    protected static final String BUNDLE_FUEL_TAB = "FuelTab";

    /**
     * Fuel at the end of the previous leg. Only legs after the first set it, so it stays 0 when
     * this airport starts the first leg. Shared by fillView, the fuel text watcher and
     * updateRefuelingView.
     */
    private double mFuel_Arriving = 0;
    /**
     * Fuel planned when leaving this airport; null until fillView reaches the departure section,
     * which seeds it from the leg's stored value or from the default maximum. updateRefuelingView
     * unboxes it, which works because both of its callers only run on legs that also pass the
     * departure section.
     */
    private Double mFuel_Leaving = null;

    /**
     * Packs the airport's ID and the shared waypoint arguments, so the airport can be looked up
     * again from the bundle when the view is filled; bSelectFuelTab asks for the planning tab to
     * be selected.
     */
    public static AirportFragment newInstance(Airport airport, double dStartRadius, int iLegIndex, boolean bSelectFuelTab) {
        Bundle bundle = getNewInstanceArgs(iLegIndex, airport.coords, dStartRadius, true);
        bundle.putString("id", airport.id);
        bundle.putBoolean(BUNDLE_FUEL_TAB, bSelectFuelTab);
        AirportFragment fragment = new AirportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Variant for a direct-to origin that is a bare position rather than an airport: the sentinel
     * ID "directToOrigin" makes getWaypointBase return the coordinates themselves and makes
     * fillView hide every airport-specific row.
     */
    public static AirportFragment newInstanceAsDirectToOrigin(Coordinates coords, double dStartRadius, int iLegIndex, boolean bSelectFuelTab) {
        Bundle bundle = getNewInstanceArgs(iLegIndex, coords, dStartRadius, true);
        bundle.putString("id", "directToOrigin");
        bundle.putBoolean(BUNDLE_FUEL_TAB, bSelectFuelTab);
        AirportFragment fragment = new AirportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Object getWaypointBase(Context context, Coordinates coordinates) {
        // A missing bundle or ID becomes an empty string, which never matches the sentinel.
        String sID = bundle != null ? bundle.getString("id") : null;
        if (sID == null) sID = "";
        if (sID.equals("directToOrigin"))
            return coordinates;
        // Any other ID, including that empty fallback, goes to the AIP lookup together with the
        // passed coordinates.
        return Data.aip.getAirportByID(context, sID, coordinates);
    }

    @Override
    public View fillView(final Activity context, SharedPreferences prefs, Coordinates coords, double dStartRadius, final int iLegIndex, boolean bInRoute, LayoutInflater inflater, ViewGroup viewGroup) {

        final FragmentWaypointAirportBinding binding = FragmentWaypointAirportBinding.inflate(inflater, viewGroup, false);
        final Airport airport;

        // Same sentinel test as getWaypointBase; for the direct-to origin no airport is loaded, so
        // every later use of airport sits inside the non-origin branch.
        String sID = bundle != null ? bundle.getString("id") : null;
        if (sID == null) sID = "";
        boolean bDirectToOrigin = sID.equals("directToOrigin");
        // getWaypoint is inherited from the base class; the cast matches what getWaypointBase
        // returns for a real airport ID.
        if (!bDirectToOrigin)
            airport = (Airport) getWaypoint(context, coords);
        else airport = null;
        // Read before the early returns below, but only used when the planning tabs are built.
        boolean bSelectFuelTab = bundle.getBoolean(BUNDLE_FUEL_TAB);


        // A lookup that finds no airport, or a leg index that no longer exists in the active
        // route, returns the inflated layout without any data filled in.
        if (!bDirectToOrigin && airport == null) return binding.getRoot();
        if (iLegIndex >= 0 && Data.activeRoute.getLeg(iLegIndex) == null) return binding.getRoot();

        // Supplies the runway dimension unit and, in the planning section, the fuel unit.
        UnitPrefs unitPrefs = UnitPrefs.getInstance(context);

        // The origin has only coordinates, so the title uses a fixed string and every row backed
        // by airport data, including the weather button, is hidden.
        if (bDirectToOrigin) {
            binding.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(R.string.directToOrigin);
            binding.WaypointDialogCoordinates.setText(oT.Geo.formatCoords(context, coords));

            binding.WaypointDialogAirportType.setVisibility(View.GONE);
            binding.WaypointDialogAirportTypeHead.setVisibility(View.GONE);
            binding.WaypointDialogElevation.setVisibility(View.GONE);
            binding.WaypointDialogElevationHead.setVisibility(View.GONE);
            binding.WaypointDialogIdent.setVisibility(View.GONE);
            binding.WaypointDialogIdentHead.setVisibility(View.GONE);
            binding.WaypointDialogNationalID.setVisibility(View.GONE);
            binding.WaypointDialogNationalIDHead.setVisibility(View.GONE);
            binding.WaypointDialogFrequencies.setVisibility(View.GONE);
            binding.WaypointDialogFrequenciesHead.setVisibility(View.GONE);
            binding.WaypointDialogTrafficPattern.setVisibility(View.GONE);
            binding.WaypointDialogTrafficPatternHead.setVisibility(View.GONE);
            binding.WaypointDialogRunwaysList.setVisibility(View.GONE);
            binding.WaypointDialogRunwaysHead.setVisibility(View.GONE);
            binding.WaypointDialogHeliSurface.setVisibility(View.GONE);
            binding.WaypointDialogHeliSurfaceHead.setVisibility(View.GONE);
            binding.WaypointDialogGetWeather.setVisibility(View.GONE);
            binding.WaypointDialogScheduledService.setVisibility(View.GONE);
            binding.WaypointDialogPrivateUseOnly.setVisibility(View.GONE);
        } else {
            String sName = airport.name;
            // Private-use airports get an appendix on the title in addition to the separate
            // private-use row handled further down.
            if (airport.map.usage == Airport.UsageTypes.PrivateOnly)
                sName += " " + getString(R.string.WaypointDialog_HeadAirport_PrivateUseOnly_Appendix);
            binding.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(sName);
            binding.WaypointDialogAirportType.setText(airport.getTypeString(context));
            binding.WaypointDialogCoordinates.setText(oT.Geo.formatCoords(context, airport.coords));

            // Developer preference, off by default, so the internal ID rows stay hidden unless it
            // has been set.
            if (prefs.getBoolean("pref_dev_showInternalIDs", false)) {
                binding.WaypointDialogInternalID.setText(airport.id);
                binding.WaypointDialogInternalID.setVisibility(View.VISIBLE);
                binding.WaypointDialogInternalIDHead.setVisibility(View.VISIBLE);
            } else {
                binding.WaypointDialogInternalID.setVisibility(View.GONE);
                binding.WaypointDialogInternalIDHead.setVisibility(View.GONE);
            }

            Tools.fillElevation(context, binding.WaypointDialogElevation, binding.WaypointDialogElevationHead, airport.coords, dStartRadius, airport.ele_ft);

            // The ident row reads the ICAO code followed by the IATA code in parentheses, e.g.
            // "ABCD (EFG)". The header is switched to "ICAO" only when there is no IATA code; with
            // no ICAO code the whole row is hidden even if an IATA code exists.
            if (!airport.icao.isEmpty()) {
                String sIcao = airport.icao;
                if (!airport.iata.isEmpty()) {
                    sIcao += " (" + airport.iata + ")";
                } else {
                    binding.WaypointDialogIdentHead.setText("ICAO");
                }
                binding.WaypointDialogIdent.setText(sIcao);
            } else {
                binding.WaypointDialogIdent.setVisibility(View.GONE);
                binding.WaypointDialogIdentHead.setVisibility(View.GONE);
            }

            if (!airport.nationalID.isEmpty())
                binding.WaypointDialogNationalID.setText(airport.nationalID);
            else {
                binding.WaypointDialogNationalID.setVisibility(View.GONE);
                binding.WaypointDialogNationalIDHead.setVisibility(View.GONE);
            }

            //Frequencies
            String sFreq = "";
            // The spectrum preference defaults to "civil". Civil entries pass unless it is
            // "military" and military entries pass unless it is "civil", so any other value shows
            // both. Example: "civil" gives bMilitary false and bCivil true, so only civil entries
            // pass. An entry whose user type is neither civil nor military never passes.
            String sFreqSpectrum = prefs.getString("pref_FrequencySpectrum", "civil");
            boolean bMilitary = (sFreqSpectrum.equals("military"));
            boolean bCivil = (sFreqSpectrum.equals("civil"));
            for (CommFrequency frequency : airport.map.frequencies) {
                if (frequency.type.contains("ILS"))
                    continue; //skip ILS frequencies
                if ((frequency.user_type == CommFrequency.eUser.Civil && !bMilitary) || (frequency.user_type == CommFrequency.eUser.Military && !bCivil)) {
                    if (!sFreq.isEmpty()) sFreq += "\n";
                    sFreq += frequency.getDisplayString();
                }
            }
            // Passing entries are joined one per line; when none passed, the row and its header
            // are hidden.
            if (!sFreq.isEmpty()) {
                binding.WaypointDialogFrequencies.setText(sFreq);
            } else {
                binding.WaypointDialogFrequencies.setVisibility(View.GONE);
                binding.WaypointDialogFrequenciesHead.setVisibility(View.GONE);
            }

            //Traffic pattern
            String sTPInfo = getTrafficPatternInfo(context, airport);
            // An empty result means no traffic pattern with an altitude, so the row is hidden.
            if (!sTPInfo.isEmpty()) {
                binding.WaypointDialogTrafficPattern.setText(sTPInfo);
            } else {
                binding.WaypointDialogTrafficPattern.setVisibility(View.GONE);
                binding.WaypointDialogTrafficPatternHead.setVisibility(View.GONE);
            }

            //Scheduled service?
            if (!airport.map.sheduled_service)
                binding.WaypointDialogScheduledService.setVisibility(View.GONE);

            //Private use only?
            if (airport.map.usage != Airport.UsageTypes.PrivateOnly)
                binding.WaypointDialogPrivateUseOnly.setVisibility(View.GONE);

            //Runways
            if (!airport.map.runways.isEmpty()) {

                // Heliports, heli clinics, military heliports and balloon ports show one surface
                // line instead of a runway list. The first runway is safe to read because the list
                // was just checked to be non-empty.
                if (airport.type == Airport.AirportTypes.heliport ||
                        airport.type == Airport.AirportTypes.heli_clinic ||
                        airport.type == Airport.AirportTypes.heli_military ||
                        airport.type == Airport.AirportTypes.balloonport) {
                    binding.WaypointDialogRunwaysHead.setVisibility(View.GONE);
                    binding.WaypointDialogRunwaysList.setVisibility(View.GONE);
                    //use the first runway to display the surface
                    binding.WaypointDialogHeliSurface.setText(airport.map.runways.get(0).getSurfaceString(context));
                } else {
                    binding.WaypointDialogHeliSurfaceHead.setVisibility(View.GONE);
                    binding.WaypointDialogHeliSurface.setVisibility(View.GONE);
                    // Each runway gets its own inflated detail row, appended to the runway list at
                    // the end of the loop body.
                    for (Runway runway : airport.map.runways) {

                        ViewWaypointRunwayDetailBinding runwayBinding = ViewWaypointRunwayDetailBinding.inflate(inflater, viewGroup, false);

                        // A runway named "ALL/WAY" keeps its name and shows no heading. Otherwise
                        // a negative heading counts as unknown, and with both ends known the lower
                        // heading is listed first; an empty name is built from the end idents in
                        // that same order. Example: lower end "25" at 250° and higher end "07" at
                        // 70° gives 250 not below 70, so the name is "07/25" and the heading
                        // "70°/250°". With one known heading only that end is used, and the last
                        // branch takes the higher end whenever the lower one is unknown.
                        sName = runway.name;
                        if (!runway.name.equals("ALL/WAY")) {
                            String sHDG;
                            if (runway.lowerEnd.heading >= 0 && runway.higherEnd.heading >= 0) {
                                if (runway.lowerEnd.heading < runway.higherEnd.heading) {
                                    if (sName.isEmpty())
                                        sName = runway.lowerEnd.ident + "/" + runway.higherEnd.ident;
                                    sHDG = runway.lowerEnd.heading + "°/" + runway.higherEnd.heading + "°";
                                } else {
                                    if (sName.isEmpty())
                                        sName = runway.higherEnd.ident + "/" + runway.lowerEnd.ident;
                                    sHDG = runway.higherEnd.heading + "°/" + runway.lowerEnd.heading + "°";
                                }
                            } else if (runway.lowerEnd.heading >= 0) {
                                if (sName.isEmpty()) sName = runway.lowerEnd.ident;
                                sHDG = runway.lowerEnd.heading + "°";
                            } else {
                                if (sName.isEmpty()) sName = runway.higherEnd.ident;
                                sHDG = runway.higherEnd.heading + "°";
                            }
                            runwayBinding.RunwayHDG.setText(sHDG);
                        } else {
                            runwayBinding.RunwayHDG.setVisibility(View.GONE);
                        }
                        runwayBinding.RunwayIdent.setText(sName);

                        // A runway not in active operation is struck through and gets a line built
                        // by replacing {operations} in the localized template with its operation
                        // text.
                        if (runway.operation != Runway.Operations.Active) {
                            runwayBinding.RunwayIdent.setPaintFlags(runwayBinding.RunwayIdent.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            String sOP = context.getString(R.string.WaypointDialog_RunwayOperations).replace("{operations}", runway.getOperationString(context));
                            runwayBinding.RunwayOperations.setText(sOP);
                        } else
                            runwayBinding.RunwayOperations.setVisibility(View.GONE);

                        //Dimensions, surface
                        if (runway.length_ft > 0 || runway.surface != Runway.RunwayTypes.Unknown) {
                            // Length and width come in feet and are converted to the preferred
                            // dimension unit. The line reads length, "x" and width (width only if
                            // positive), a space, the unit label, a space, then the surface. With
                            // no length only the surface text is shown; the row is hidden when
                            // neither length nor surface is known.
                            String sText = "";
                            if (runway.length_ft > 0) {
                                String sUnit = unitPrefs.getUnitDimensions();
                                sText = oT.Conversion.format(context, runway.length_ft, "ft", sUnit, 0, false);
                                if (runway.width_ft > 0)
                                    sText += "x" + oT.Conversion.format(context, runway.width_ft, "ft", sUnit, 0, false);
                                sText += " " + oT.Conversion.getUnit2Display(context, 2, sUnit) + " ";
                            }
                            sText += runway.getSurfaceString(context);
                            runwayBinding.RunwayDescription.setText(sText);
                        } else {
                            runwayBinding.RunwayDescription.setVisibility(View.GONE);
                        }

                        //Runway directions
                        List<View> directionViews = new ArrayList<>();
                        runwayBinding.RunwayDirectionsList.removeAllViews();

                        // Only ends with a PAPI or an ILS frequency get a landing-aid row; when
                        // both qualify, index 0 holds the lower end and index 1 the higher end.
                        if (runway.lowerEnd.PAPI || runway.lowerEnd.ILS_freqquency_khz > 0)
                            directionViews.add(getLandingAidsView(context, runway.lowerEnd));

                        if (runway.higherEnd.PAPI || runway.higherEnd.ILS_freqquency_khz > 0)
                            directionViews.add(getLandingAidsView(context, runway.higherEnd));

                        // Two rows are added lower end first exactly when the lower end's heading
                        // is the smaller one, so they follow the heading text; with no qualifying
                        // end the direction list stays empty.
                        if (directionViews.size() == 1)
                            runwayBinding.RunwayDirectionsList.addView(directionViews.get(0));
                        else if (directionViews.size() == 2) {
                            //add the landing aid views in the same order as the headings are shown
                            if (runway.lowerEnd.heading < runway.higherEnd.heading) {
                                runwayBinding.RunwayDirectionsList.addView(directionViews.get(0));
                                runwayBinding.RunwayDirectionsList.addView(directionViews.get(1));
                            } else {
                                runwayBinding.RunwayDirectionsList.addView(directionViews.get(1));
                                runwayBinding.RunwayDirectionsList.addView(directionViews.get(0));
                            }
                        }

                        binding.WaypointDialogRunwaysList.addView(runwayBinding.getRoot());
                    }
                }
            } else {
                // Without runways both the runway list and the helipad surface rows are hidden,
                // whatever the airport type.
                binding.WaypointDialogRunwaysHead.setVisibility(View.GONE);
                binding.WaypointDialogRunwaysList.setVisibility(View.GONE);
                binding.WaypointDialogHeliSurfaceHead.setVisibility(View.GONE);
                binding.WaypointDialogHeliSurface.setVisibility(View.GONE);
            }

            //Weather
            if (airport.map.bWeatherStation) {
                // Shown only for airports flagged as having a weather station; the click hands
                // over to a separate weather app.
                binding.WaypointDialogGetWeather.setVisibility(View.VISIBLE);
                Airport airportForClickListener = airport; // Capture airport variable
                binding.WaypointDialogGetWeather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String sWxPackage = "com.caldevan.aviationweather";
                        // -1 means no error. A missing app, or one below the required version,
                        // opens a two-button alert whose positive button leads to the app's store
                        // page, and the launch is abandoned in either case.
                        int iErrorID = -1;
                        if (!oT.Device.isPackageInstalled(context, sWxPackage))
                            iErrorID = R.string.WaypointDialog_Weather_NotInstalled;
                        else {
                            int iVersionCode = oT.Device.getPackageVersion(context, sWxPackage);
                            if (iVersionCode < 122) //requires version 122 and up
                                iErrorID = R.string.WaypointDialog_Weather_OutOfDate;
                        }

                        if (iErrorID != -1) {
                            oT.Alert.TwoButtonsNoTitle(context, iErrorID, R.string.WaypointDialog_Weather_OpenPlayStore, R.string.cancel, (dialog, which) -> oT.Intent.openGooglePlayForApp(context, sWxPackage), (dialog, which) -> {
                                // cancel
                            });
                            return;
                        }

                        // The explicit component targets the app's InterAppInterface entry; the
                        // weather ICAO and the airport position go along as extras, together with
                        // a boolean source flag.
                        Intent i = new Intent();
                        i.setComponent(new ComponentName(sWxPackage, sWxPackage + ".InterAppInterface"));
                        i.putExtra("task", "launch_detail_activity");
                        i.putExtra("icao", airportForClickListener.map.weather_icao);
                        i.putExtra("lat", airportForClickListener.coords.lat());
                        i.putExtra("lng", airportForClickListener.coords.lng());
                        i.putExtra("from_avia_maps", true);
                        startActivity(i);
                    }
                });
            } else {
                binding.WaypointDialogGetWeather.setVisibility(View.GONE);
            }


        }

        // Planning is offered only for a waypoint that is in the route with an aircraft model that
        // reports being powered; otherwise the tabs and the planning container are hidden at the
        // end.
        AircraftModel aircraftModel = Data.activeRoute.getAircraftModel(context);
        boolean bFuel = bInRoute && aircraftModel.isPowered();

        if (bFuel) {
            // Layouts without a tab host show the planning container directly. With one, two tabs
            // switch between the AIP container and the planning container.
            if (binding.tabhost == null) {
                binding.WaypointDialogPlanningContainer.setVisibility(View.VISIBLE);
            } else {
                binding.tabhost.setup();
                TabHost.TabSpec FrequencyTab = binding.tabhost.newTabSpec("TabAIP");
                FrequencyTab.setContent(R.id.WaypointDialog_AirportContainer);
                FrequencyTab.setIndicator(getString(R.string.waypointDialog_Tab_AIP));
                binding.tabhost.addTab(FrequencyTab);

                TabHost.TabSpec RadioTab = binding.tabhost.newTabSpec("TabPlanning");
                RadioTab.setContent(R.id.WaypointDialog_PlanningContainer);
                RadioTab.setIndicator(getString(R.string.waypointDialog_Tab_Planning));
                binding.tabhost.addTab(RadioTab);

                // Both tab indicators get a fixed height of 30 dp, converted to pixels, and zero
                // padding.
                int cDP10 = oT.Graphics.cDP2PX(context, 30);
                binding.tabhost.getTabWidget().getChildAt(0).getLayoutParams().height = cDP10;
                oT.Views.setPadding(context, binding.tabhost.getTabWidget().getChildAt(0), 0, 0, 0, 0);

                binding.tabhost.getTabWidget().getChildAt(1).getLayoutParams().height = cDP10;
                oT.Views.setPadding(context, binding.tabhost.getTabWidget().getChildAt(1), 0, 0, 0, 0);

                // Switching uses INVISIBLE rather than GONE, so the hidden container keeps its
                // layout space and the tab content does not change size.
                binding.tabhost.setOnTabChangedListener(tabId -> {
                    if ("TabAIP".equals(tabId)) {
                        binding.WaypointDialogAirportContainer.setVisibility(View.VISIBLE);
                        binding.WaypointDialogPlanningContainer.setVisibility(View.INVISIBLE);
                    } else {
                        binding.WaypointDialogAirportContainer.setVisibility(View.INVISIBLE);
                        binding.WaypointDialogPlanningContainer.setVisibility(View.VISIBLE);
                    }
                });
                if (bSelectFuelTab)
                    binding.tabhost.setCurrentTabByTag("TabPlanning");
            }

            // The altitude editor is bound to the same leg. It is hidden when the model cannot
            // climb and descend, but its confirmChanges still runs when accept is pressed.
            binding.waypointDialogPlannedAltitude.setLeg(Data.activeRoute, iLegIndex);
            binding.waypointDialogPlannedAltitude.setVisibility(aircraftModel.supportsClimbAndDescent() ? View.VISIBLE : View.GONE);


            String sUnit = unitPrefs.getUnitFuel();
            // All fuel values below are formatted and parsed through the model's fuel properties.
            Fuel fuel = Data.activeRoute.getAircraftModel(context).getFuelProperties();
            // Arrival fuel exists only from the second leg on: it is the fuel at the end of leg
            // iLegIndex - 1. Zero or less turns the value, header, unit and both icons red;
            // anything above zero is shown in black.
            if (iLegIndex > 0) {
                binding.waypointDialogFuelContainer.waypointDialogFuelArrivalContainer.setVisibility(View.VISIBLE);
                mFuel_Arriving = Data.activeRoute.getLeg(iLegIndex - 1).getFuelAtEnd();
                final TextView txtArrivalVal = binding.waypointDialogFuelContainer.waypointDialogFuelArrivalVal;
                final TextView txtArrivalHead = binding.waypointDialogFuelContainer.waypointDialogFuelArrivalHead;
                final TextView txtArrivalUnit = binding.waypointDialogFuelContainer.waypointDialogFuelArrivalUnit;
                txtArrivalVal.setText(fuel.getDisplayStringQuantity(context, mFuel_Arriving, false));
                txtArrivalUnit.setText(oT.Conversion.getUnit2Display(context, mFuel_Arriving, sUnit));
                final ImageView imgGas1 = binding.waypointDialogFuelContainer.waypointDialogFuelArrivalImg2;
                final ImageView imgGas2 = binding.waypointDialogFuelContainer.waypointDialogFuelArrivalImg1;
                if (mFuel_Arriving > 0) {
                    txtArrivalVal.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                    txtArrivalHead.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                    txtArrivalUnit.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                    oT.Views.setImageTint(imgGas1, R.color.TextColorBlack);
                    oT.Views.setImageTint(imgGas2, R.color.TextColorBlack);
                } else {
                    txtArrivalVal.setTextColor(oT.getColor(context, R.color.TextColorRed));
                    txtArrivalHead.setTextColor(oT.getColor(context, R.color.TextColorRed));
                    txtArrivalUnit.setTextColor(oT.getColor(context, R.color.TextColorRed));
                    oT.Views.setImageTint(imgGas1, R.color.TextColorRed);
                    oT.Views.setImageTint(imgGas2, R.color.TextColorRed);
                }
            } else {
                binding.waypointDialogFuelContainer.waypointDialogFuelArrivalContainer.setVisibility(View.GONE);
            }

            // The departure row is shown for every leg except the last, plus the single leg of a
            // one-leg route. Example: with 3 legs, indices 0 and 1 show it and index 2 does not;
            // with 1 leg, index 0 shows it.
            if ((iLegIndex < Data.activeRoute.getLegCount() - 1) || (iLegIndex == 0 && Data.activeRoute.getLegCount() == 1)) {
                binding.waypointDialogFuelContainer.waypointDialogFuelDepartureContainer.setVisibility(View.VISIBLE);
                Leg leg = Data.activeRoute.getLeg(iLegIndex);
                final EditText txtVal = binding.waypointDialogFuelContainer.waypointDialogFuelDepartureVal;
                // The default leaving fuel is all the fuel that arrived for later legs and the
                // model's maximum fuel mass for the first leg. It is shown as the hint, and an
                // empty field stands for it. A stored leg value fills the field and seeds
                // mFuel_Leaving instead.
                double fMax = iLegIndex > 0 ? mFuel_Arriving : Data.activeRoute.getAircraftModel(context).getMaxFuelMass();
                txtVal.setHint(fuel.getDisplayStringQuantity(context, fMax, false));
                if (leg.Fuel_Leaving != null) {
                    mFuel_Leaving = leg.Fuel_Leaving;
                    txtVal.setText(fuel.getDisplayStringQuantity(context, mFuel_Leaving, false));
                } else {
                    mFuel_Leaving = fMax;
                    txtVal.setText("");
                }
                final TextView txtUnit = binding.waypointDialogFuelContainer.waypointDialogFuelDepartureUnit;
                txtUnit.setText(oT.Conversion.getUnit2Display(context, mFuel_Leaving, sUnit));
                final TextView txtHead = binding.waypointDialogFuelContainer.waypointDialogFuelDepartureHead;
                final ImageView imgGas = binding.waypointDialogFuelContainer.waypointDialogFuelDepartureImg2;
                final ImageView imgArrow = binding.waypointDialogFuelContainer.waypointDialogFuelDepartureImg3;
                if (mFuel_Leaving > 0) {
                    txtVal.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                    txtHead.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                    txtUnit.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                    oT.Views.setImageTint(imgGas, R.color.TextColorBlack);
                    oT.Views.setImageTint(imgArrow, R.color.TextColorBlack);
                } else {
                    txtVal.setTextColor(oT.getColor(context, R.color.TextColorRed));
                    txtHead.setTextColor(oT.getColor(context, R.color.TextColorRed));
                    txtUnit.setTextColor(oT.getColor(context, R.color.TextColorRed));
                    oT.Views.setImageTint(imgGas, R.color.TextColorRed);
                    oT.Views.setImageTint(imgArrow, R.color.TextColorRed);
                }

                // Upper bound for typed values; values at or below zero are accepted and only turn
                // the row red.
                double fMaxFuelMass = Data.activeRoute.getAircraftModel(context).getMaxFuelMass();

                txtVal.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        String sVal = s.toString();
                        if (sVal.isEmpty())
                            mFuel_Leaving = fMax;
                        else {
                            // Values above the maximum are clamped and written back. setText
                            // re-enters this watcher, and the comparison with the current text
                            // stops the same string from being written again. Example: with a
                            // maximum of 100, typing 120 sets mFuel_Leaving to 100 and rewrites
                            // the field to the formatted 100.
                            mFuel_Leaving = fuel.fromDisplayStringQuantity(context, s.toString());
                            if (mFuel_Leaving > fMaxFuelMass) {
                                mFuel_Leaving = fMaxFuelMass;
                                String sTemp = fuel.getDisplayStringQuantity(context, mFuel_Leaving, false);
                                if (!sVal.equals(sTemp))
                                    txtVal.setText(sTemp);
                            }
                        }
                        // The refueling difference needs an arrival value, so it is refreshed only
                        // after the first leg; within this branch those are exactly the legs whose
                        // refueling row is made visible below.
                        if (iLegIndex > 0)
                            updateRefuelingView(context, binding.waypointDialogFuelContainer);

                        // The colours follow the edited value: black when positive, red when it
                        // drops to zero or below.
                        if (mFuel_Leaving > 0) {
                            txtVal.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                            txtHead.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                            txtUnit.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                            oT.Views.setImageTint(imgGas, R.color.TextColorBlack);
                            oT.Views.setImageTint(imgArrow, R.color.TextColorBlack);
                        } else {
                            txtVal.setTextColor(oT.getColor(context, R.color.TextColorRed));
                            txtHead.setTextColor(oT.getColor(context, R.color.TextColorRed));
                            txtUnit.setTextColor(oT.getColor(context, R.color.TextColorRed));
                            oT.Views.setImageTint(imgGas, R.color.TextColorRed);
                            oT.Views.setImageTint(imgArrow, R.color.TextColorRed);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                // Accept first commits the altitude editor and then the fuel. An empty field
                // passes null for the leg; otherwise the text is parsed again and clamped to the
                // maximum fuel mass before saving. Finishing the activity ends the dialog.
                Button btnAccept = binding.waypointDialogPlanningConfirm;
                btnAccept.setVisibility(View.VISIBLE);
                btnAccept.setOnClickListener((v) -> {
                    binding.waypointDialogPlannedAltitude.confirmChanges();
                    String sFuelVal = txtVal.getText().toString();
                    if (sFuelVal.isEmpty())
                        Data.activeRoute.setFuelLeavingForLeg(context, null, iLegIndex);
                    else {
                        double fFuel = fuel.fromDisplayStringQuantity(context, sFuelVal);
                        if (fFuel > Data.activeRoute.getAircraftModel(context).getMaxFuelMass())
                            fFuel = Data.activeRoute.getAircraftModel(context).getMaxFuelMass();

                        Data.activeRoute.setFuelLeavingForLeg(context, fFuel, iLegIndex);
                    }
                    context.finish();
                });
            } else {
                // The last leg of a multi-leg route has no departure fuel, so accept only commits
                // the altitude.
                binding.waypointDialogFuelContainer.waypointDialogFuelDepartureContainer.setVisibility(View.GONE);
                Button btnAccept = binding.waypointDialogPlanningConfirm;
                btnAccept.setVisibility(View.VISIBLE);
                btnAccept.setOnClickListener((v) -> {
                    binding.waypointDialogPlannedAltitude.confirmChanges();
                    context.finish();
                });
            }

            // Refueling applies only to intermediate stops, which have both an arrival and a
            // departure value. Example: with 3 legs only index 1 qualifies. Those indices always
            // passed the departure branch, so mFuel_Leaving is already set when
            // updateRefuelingView reads it.
            if (iLegIndex > 0 && iLegIndex < Data.activeRoute.getLegCount() - 1) {
                binding.waypointDialogFuelContainer.waypointDialogFuelRefuelingContainer.setVisibility(View.VISIBLE);
                updateRefuelingView(context, binding.waypointDialogFuelContainer);
            } else {
                binding.waypointDialogFuelContainer.waypointDialogFuelRefuelingContainer.setVisibility(View.GONE);
            }
        } else {
            // Without planning, the tab strip, if the layout has one, and the planning container
            // are hidden.
            if (binding.tabs != null)
                binding.tabs.setVisibility(View.GONE);
            binding.WaypointDialogPlanningContainer.setVisibility(View.GONE);
        }
        return binding.getRoot();
    }


    /**
     * Builds one runway-end row: the end's ident, or its heading rounded to tens when the ident is
     * empty, followed by "PAPI" and the ILS frequency, comma-separated.
     */
    private View getLandingAidsView(Context context, Runway.clsRWStartPoint rwEnd) {
        View view = View.inflate(context, R.layout.view_waypoint_runway_detail_direction, null);

        String sText = rwEnd.ident;
        if (sText.isEmpty()) {
            // Example: heading 73 gives 7.3, rounded to 7 and padded to "07"; heading 255 gives
            // 25.5, which Math.round rounds up to 26.
            sText = String.valueOf(Math.round((float) rwEnd.heading / 10.0f));
            if (sText.length() < 2) sText = "0" + sText;
        }
        oT.Views.setFieldText(view, R.id.Runway_Direction_Ident, sText);

        sText = "";
        if (rwEnd.PAPI) sText = "PAPI";
        if (rwEnd.ILS_freqquency_khz > 0) {
            if (!sText.isEmpty()) sText += ", ";
            sText += rwEnd.getILSFrequency2Display();
        }
        oT.Views.setFieldText(view, R.id.Runway_Direction_LandingAids, sText);

        return view;
    }

    /**
     * Shows the planned uplift, leaving fuel minus arriving fuel, in the preferred fuel unit. It
     * is black only when the difference is zero or more and some fuel actually arrived. Example:
     * arriving 40 and leaving 60 shows 20 in black; leaving 30 shows -10 in red; arriving 0 is red
     * even when the difference is positive.
     */
    private void updateRefuelingView(Context context, ViewWaypointFuelBinding waypointFuelContainer) {
        Fuel fuel = Data.activeRoute.getAircraftModel(context).getFuelProperties();

        double fFuelDif = mFuel_Leaving - mFuel_Arriving;
        final TextView txtVal = waypointFuelContainer.waypointDialogFuelRefuelingVal;
        final TextView txtUnit = waypointFuelContainer.waypointDialogFuelRefuelingUnit;
        TextView txtHead = waypointFuelContainer.waypointDialogFuelRefuelingHead;
        txtVal.setText(fuel.getDisplayStringQuantity(context, fFuelDif, false));
        txtUnit.setText(oT.Conversion.getUnit2Display(context, fFuelDif, UnitPrefs.getInstance(context).getUnitFuel()));
        ImageView imgGas = waypointFuelContainer.waypointDialogFuelRefuelingImg2;
        if (fFuelDif >= 0 && mFuel_Arriving > 0) {
            txtVal.setTextColor(oT.getColor(context, R.color.TextColorBlack));
            txtHead.setTextColor(oT.getColor(context, R.color.TextColorBlack));
            txtUnit.setTextColor(oT.getColor(context, R.color.TextColorBlack));
            oT.Views.setImageTint(imgGas, R.color.TextColorBlack);
        } else {
            txtVal.setTextColor(oT.getColor(context, R.color.TextColorRed));
            txtHead.setTextColor(oT.getColor(context, R.color.TextColorRed));
            txtUnit.setTextColor(oT.getColor(context, R.color.TextColorRed));
            oT.Views.setImageTint(imgGas, R.color.TextColorRed);
        }
    }

    /**
     * Builds the traffic pattern text in two passes over the airport's patterns, skipping any
     * without an altitude. The first pass counts, per class, how often the altitude differs from
     * the previous one of that class: Motor altitudes A, A, B count 2, and A, B, A count 3. A
     * count above one in any class switches every class to a per-runway list.
     */
    private String getTrafficPatternInfo(Context context, Airport airport) {
        List<TrafficPattern> traficPatterns = Data.aip.getTrafficPatternsByAirport(context, airport);
        if (traficPatterns.isEmpty()) return "";

        String sAltUnit = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
        PolygonDataType.HeightLimit ceilingMotor = null, ceilingCMO = null, ceilingGlider = null;
        int iCeilingCountMotor = 0, iCeilingCountCMO = 0, iCeilingCountGlider = 0;

        for (TrafficPattern tp : traficPatterns) {
            if (tp.Altitude == null)
                continue;
            if (tp.Class == TrafficPattern.eClass.Motor && (ceilingMotor == null || !ceilingMotor.equals(tp.Altitude))) {
                iCeilingCountMotor++;
                ceilingMotor = tp.Altitude;
            } else if (tp.Class == TrafficPattern.eClass.UltraLight && (ceilingCMO == null || !ceilingCMO.equals(tp.Altitude))) {
                iCeilingCountCMO++;
                ceilingCMO = tp.Altitude;
            } else if (tp.Class == TrafficPattern.eClass.Glider && (ceilingGlider == null || !ceilingGlider.equals(tp.Altitude))) {
                iCeilingCountGlider++;
                ceilingGlider = tp.Altitude;
            }
        }

        boolean bMultipleAltitues = iCeilingCountMotor > 1 || iCeilingCountCMO > 1 || iCeilingCountGlider > 1;
        String sMotor = "", sCMO = "", sGlider = "";
        for (TrafficPattern tp : traficPatterns) {
            if (tp.Altitude == null) continue;

            if (tp.Class == TrafficPattern.eClass.Motor)
                sMotor = getTrafficPatternAltitudeString(context, tp, airport, sMotor, bMultipleAltitues, sAltUnit);
            else if (tp.Class == TrafficPattern.eClass.UltraLight)
                sCMO = getTrafficPatternAltitudeString(context, tp, airport, sCMO, bMultipleAltitues, sAltUnit);
            else if (tp.Class == TrafficPattern.eClass.Glider)
                sGlider = getTrafficPatternAltitudeString(context, tp, airport, sGlider, bMultipleAltitues, sAltUnit);
        }

        // Class prefixes are added only when at least two of the three classes have an altitude;
        // each class with text gets its own line, in the order Motor, ultralight, glider.
        boolean bShowClasses = (iCeilingCountMotor > 0 && (iCeilingCountCMO > 0 || iCeilingCountGlider > 0)) || (iCeilingCountCMO > 0 && iCeilingCountGlider > 0);
        String sText = !sMotor.isEmpty() ? ((bShowClasses ? (context.getString(R.string.WaypointDialog_TrafficPattern_Motor) + " ") : "") + sMotor) : "";
        sText += !sCMO.isEmpty() ? ((sText.isEmpty() ? "" : "\n") + (bShowClasses ? (context.getString(R.string.WaypointDialog_TrafficPattern_Ultralight) + " ") : "") + sCMO) : "";
        sText += !sGlider.isEmpty() ? ((sText.isEmpty() ? "" : "\n") + (bShowClasses ? (context.getString(R.string.WaypointDialog_TrafficPattern_Glider) + " ") : "") + sGlider) : "";
        return sText;
    }


    /**
     * Without multiple altitudes only the first altitude of a class is kept, and later calls
     * return sText unchanged. With them each pattern appends ", " (if text already exists), then
     * the associated runway's name and a space when that runway is found, then the altitude.
     * Example: motor patterns for runways "07" and "25" give "07 <alt>, 25 <alt>".
     */
    private String getTrafficPatternAltitudeString(Context context, TrafficPattern tp, Airport airport, String sText, boolean bMultiAltitudes, String sAltUnit) {
        if (!bMultiAltitudes && !sText.isEmpty())
            return sText;

        if (bMultiAltitudes) {
            if (!sText.isEmpty()) sText += ", ";
            Runway runway = airport.map.getRunwayById(tp.AssociatedRunwayID);
            if (runway != null)
                sText += runway.name + " ";
        }
        sText += tp.Altitude.toString(context, sAltUnit, false);
        return sText;
    }

    /**
     * Constant false: this page does not ask for the overflight planning views.
     */
    @Override
    public boolean showOverflightPlanningViews() {
        return false;
    }

    @Override
    protected void onEditButtonClicked() {

    }

    /**
     * Constant false, so this page does not request the edit button; the click handler above has
     * no body.
     */
    @Override
    protected boolean showEditButton() {
        return false;
    }

}
