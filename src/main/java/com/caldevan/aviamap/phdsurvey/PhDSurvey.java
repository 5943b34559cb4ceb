/*
 * Runs an in-app research survey as a step machine whose progress is kept in PhdSurveyState. ask
 * gates on runPreChecks and ensureSurveySettings before it offers participation. Steps then move
 * through routes the user must plan, an upload of those plans, an online survey and routes to
 * rate. setRouteToPlan, uploadRoutes and setRouteToRate each enter a step and open
 * showSurveyDialog, whose continue button calls handleContinueSurveyButton to validate the step
 * and pick the next one. Pre-check results and the external listener sit in static fields, and
 * most work finishes in asynchronous callbacks from apiHandler, Data.Sync and the route importer.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.aip.airport.Airport;
import co.melvetro.api.phdsurvey.OnParticipateListener;
import co.melvetro.api.phdsurvey.PhDSurveyAPIHandler;
import co.melvetro.api.phdsurvey.SurveySettings;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.converters.AviaMapsConverter;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Promotions;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class PhDSurvey
{
    /**
     * Name given to the aircraft model created for the survey; deleteSurveyAircraft finds the old
     * model by this name and verifyRouteToPlan quotes it in its error text, so all three must use
     * the same value.
     */
    private static final String SURVEY_AIRCRAFT_NAME = "Studienflugzeug";
    /**
     * Single handler shared by the open check, the settings download and the participation upload.
     */
    public static final PhDSurveyAPIHandler apiHandler = new PhDSurveyAPIHandler();

    /**
     * Told when a survey step starts (true) and when the survey is aborted or completed (false).
     */
    public interface OnSurveyListener
    {
        void onSurveyStateChanged(boolean inProgress);
    }

    /**
     * Only one listener is held; a later setListener call replaces the earlier one, and null stops
     * notifications.
     */
    private static OnSurveyListener externalListener = null;
    public static void setListener(OnSurveyListener listener)
    {
        externalListener = listener;
    }

    private static void fireExternalListener(boolean inProgress)
    {
        // The null check runs inside the posted lambda, so whichever listener is set when it runs
        // is notified, not the one set at call time.
        oT.Threading.runOnUiThread(()->{
            if (externalListener != null) externalListener.onSurveyStateChanged(inProgress);
        });
    }

    /**
     * Returns -1 while no settings are cached; callers such as getSurveyDialogTitle then show -1.
     * With 3 routes to plan and 2 to rate the result is 2 + 3 + 2 = 7.
     */
    public static int getTotalStepCount(Context context)
    {
        SurveySettings s = PhdSurveyState.getInstance(context).getSurveySettings(); // do not trigger settings download at this point
        if (s == null) return -1;
        // step 1: start survey by routes to plan
        // step 2: auto survey routes
        // step +: rate downloaded routes
        return 2 + s.routesToPlan.length + s.routesToRate.length;
    }

    /**
     * Offers participation; forceAskAgain skips both the once-per-runtime flag and the stored
     * do-not-ask-again choice, but never a survey that is already in progress.
     */
    public static void ask(Context context, boolean forceAskAgain)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);
        // A step above zero means a survey is underway, so it is not offered again.
        if (state.getStep() > 0) return;

        // The dialog is shown only after pre-checks pass and settings exist; if either fails, its
        // callback never runs and nothing is shown.
        runPreChecks(context, ()->{
            ensureSurveySettings(context, ()->{
                if (!forceAskAgain && (state.isAskedDuringRuntime() || state.doNotAskAgain())) return;

                // Set before the dialog opens, so a second non-forced call in the same runtime
                // returns early even if the user never answered.
                state.setAskedDuringRuntime(true);

                String msg = getMessage(context, "ask", R.string.phd_ask_message);
                msg = msg.replace("{cntRoutesToPlan}", String.valueOf(state.getSurveySettings().routesToPlan.length));
                msg = msg.replace("{cntRoutesToRate}", String.valueOf(state.getSurveySettings().routesToRate.length));
                oT.Alert.WithCheckbox(context, context.getString(R.string.phd_ask_title),
                        msg,
                        context.getString(R.string.phd_ask_ask_again_later),
                        true,
                        false,
                        context.getString(R.string.phd_ask_participate),
                        context.getString(R.string.phd_ask_not_now),
                        (checked)->{
                            // Participating clears any stored refusal and starts at step 1, which
                            // setRouteToPlan maps to routesToPlan[0].
                            state.setDoNotAskAgain(context, false);
                            state.setStep(context, 1, PhdSurveyState.StepType.RouteToPlan);
                            setRouteToPlan(context);
                        },
                        (checked)-> {
                            // The checkbox asks to be asked again later, so leaving it unchecked
                            // stores do-not-ask-again = true.
                            state.setDoNotAskAgain(context, !checked);
                        });
            });
        });
    }

    /**
     * Picks a server-provided message by name, preferring the device language, then the "en"
     * entry, then an empty string, trimmed. An empty or missing result falls back to the string
     * resource defaultId. Example: device language "de" with only "en" = " Thanks " gives
     * "Thanks".
     */
    private static String getMessage(Context context, String messagesName, int defaultId)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);
        Map<String, String> msg = state.getSurveySettings().messages.get(messagesName);
        String result = null;
        if (msg != null && !msg.isEmpty()) result = oT.valOrDef(msg.get(Locale.getDefault().getLanguage()), oT.valOrDef(msg.get("en"), "")).trim();
        if (result == null || result.isEmpty()) result = context.getString(defaultId);
        return result;
    }

    private interface OnSurveySettingsListener {
        void onSettingsAvailable();
    }

    public interface OnPreChecksListener
    {
        void surveyIsAllowed();
    }

    /**
     * Daily cache of the pre-check outcome, shared by every caller; handleAbortSurvey clears
     * preChecksComplete to force a fresh check.
     */
    private static boolean preChecksComplete = false;
    private static boolean preChecksPassed = false;
    private static Date preChecksDate = null;

    // check:
    // - if the user has not just finished the survey
    // - if user is logged in
    // - if all promotions have been shown
    // - if survey is open for participation
    // - if app is sufficiently up2date
    // - if all required tiles have been downloaded
    public static void runPreChecks(Context context, OnPreChecksListener onPreChecksListener)
    {
        // The cached outcome is reused while the computed day difference from preChecksDate in UTC
        // is zero or less. Only a pass calls the listener; a cached failure returns silently.
        if (preChecksComplete &&
                preChecksDate != null &&
                oT.DateTime.getDaysDiff(oT.DateTime.getUTCdatetimeAsDate(), preChecksDate, "UTC") <= 0)
        {
            // pre-checks already done and result is cached for this day
            if (preChecksPassed) onPreChecksListener.surveyIsAllowed();
            return;
        }

        // update date
        preChecksDate = oT.DateTime.getUTCdatetimeAsDate();

        // preChecksDate is already updated here, so every exit below still stamps the day of this
        // attempt.
        PhdSurveyState state = PhdSurveyState.getInstance(context);
        // Anyone who already completed the survey is marked done and failed for the day, and the
        // listener is not called.
        if (state.participated())
        {
            preChecksPassed = false;
            preChecksComplete = true;
            return;
        }

        String account = Data.AccountHandler.getUserAccount(context);

        // This branch leaves preChecksComplete untouched, so the next call repeats the checks
        // instead of reusing the failure.
        if (account == null || account.isEmpty() || !Promotions.allPromotionsShown(context))
        {
            // either not logged in or not all promotions shown yet
            preChecksPassed = false;
        }
        else
        {
            // Asynchronous: runPreChecks returns before this callback sets the result and possibly
            // calls the listener.
            apiHandler.isOpen(context, account, (ctx, openResponse)->{
                // for developer/tester: override with settings flag
                if (!openResponse.open && Data.Licensing.isTester(context))
                {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Testers can force an open survey through the "pref_dev_phd_force_open"
                    // preference, but only when the server reports it closed.
                    openResponse.open = sharedPreferences.getBoolean("pref_dev_phd_force_open", false);
                }

                // Passing needs an open survey and an installed version at or above
                // minimumVersion; the tile loop below can still turn a pass into a failure.
                preChecksPassed = openResponse.open && (oT.Device.getApplicationVersion(context) >= openResponse.minimumVersion);
                // The first required tile that is not downloaded fails the check and ends the
                // loop; a null tile list adds no condition.
                if (preChecksPassed && openResponse.requiredTiles != null)
                {
                    // check if all required tiles have been downloaded
                    for (Coordinates coordinates : openResponse.requiredTiles)
                    {
                        if (!Data.aip.isTileDownloaded(context, coordinates))
                        {
                            preChecksPassed = false;
                            break;
                        }
                    }
                }
                // Marked complete only after the server answer, so the day's outcome is cached
                // from here on.
                preChecksComplete = true;

                if (preChecksPassed) onPreChecksListener.surveyIsAllowed();
            });
        }
    }

    /**
     * Calls the listener with settings that are present, fetched at most once per UTC day.
     */
    private static void ensureSurveySettings(Context context, OnSurveySettingsListener onSettingsListener)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);

        Date lastSettingsDate = state.getSurveySettingsDate();
        if (state.getSurveySettings() != null)
        {
            // Cached settings are reused only when fetched on the same UTC day (difference exactly
            // 0); otherwise they are downloaded again.
            if (lastSettingsDate != null && oT.DateTime.getDaysDiff(oT.DateTime.getUTCdatetimeAsDate(), lastSettingsDate, "UTC") == 0)
            {
                // settings still valid
                onSettingsListener.onSettingsAvailable();
                return;
            }
        }

        String account = Data.AccountHandler.getUserAccount(context);
        // Without an account no download happens and the listener is never called.
        if (account == null || account.isEmpty()) return;

        apiHandler.getSettings(context, account, (context1, surveySettings)->{
            // The result is stored even when null, so a failed download clears the cached settings
            // and getTotalStepCount then returns -1.
            state.setSurveySettings(context, surveySettings);
            if (surveySettings != null) onSettingsListener.onSettingsAvailable();
        });
    }

    /**
     * Prepares the planning step whose number is state.getStep(). Entries of routesToPlan have the
     * form "ORIGIN,DESTINATION". Step 2, for example, reads routesToPlan[1].
     */
    private static void setRouteToPlan(Context context)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);

        // Returns without a dialog when there are no routes to plan or the step is past the list
        // end (step 4 with 3 routes gives index 3 >= 3).
        if (state.getSurveySettings().routesToPlan.length == 0 ||
                state.getSurveySettings().routesToPlan.length <= state.getStep() - 1) return;

        String[] iacos = state.getSurveySettings().routesToPlan[state.getStep() - 1].split(",");
        // An entry not split into exactly two idents leaves the step without a route or dialog.
        if (iacos.length != 2) return;   // something went wrong
        state.setRouteToPlanOrRate(context, iacos[0], iacos[1]);

        // delete old survey aircraft (if any)
        deleteSurveyAircraft(context);
        // create the survey aircraft
        AircraftModel newAircraftModel = PhDSurvey.getSurveyAircraft(context);
        // The route is built only after the insert reports the new uid, because the route must
        // reference that uid.
        Data.Sync.insert(context, "ac_model", newAircraftModel, (context1, uid)->{
            state.setAircraftUid(context, uid);

            // Reset first so the route holds only the two survey airports before the aircraft is
            // assigned.
            ActiveRoute route = ActiveRoute.getInstance(context);
            route.reset(context);
            route.getRoute().addLeg(context, Data.aip.getAirportByIdent(context, state.getRouteOrigin()));
            route.getRoute().addLeg(context, Data.aip.getAirportByIdent(context, state.getRouteDestination()));
            // After the legs: the first leg of an empty route takes the default aircraft.
            route.getRoute().setAircraftModelId(context, uid);

            // true marks a freshly started step: a non-cancelable dialog that fires the listener
            // with true when confirmed.
            showSurveyDialog(context, true);
        });
    }

    /**
     * Uses the app's example aircraft, renamed so deleteSurveyAircraft can find it again.
     */
    public static AircraftModel getSurveyAircraft(Context context)
    {
        AircraftModel result = AircraftTools.getExampleAircraft(context);
        result.setName(SURVEY_AIRCRAFT_NAME);
        return result;
    }

    /**
     * Removes only the first model with the survey name, both from sync storage and from any route
     * that uses it, so no route keeps a deleted aircraft.
     */
    private static void deleteSurveyAircraft(Context context)
    {
        // delete old survey aircraft (if any)
        dbAircraftModel oldAircraftModel = DataTools.getDB(context).aircraftModelDao().getFirstByName(SURVEY_AIRCRAFT_NAME);
        if (oldAircraftModel != null)
        {
            Data.Sync.delete(context, "ac_model", oldAircraftModel.uid);
            AircraftTools.removeAircraftModelFromRoutes(context, oldAircraftModel.uid);
        }
    }

    /**
     * Rating indices count from the first rating step: at step == getStepIdRateRoutes() the index
     * is 0, at the next step 1.
     */
    private static void setRouteToRate(Context context)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);

        int index = state.getStep() - state.getStepIdRateRoutes();
        if (state.getSurveySettings().routesToRate.length == 0 ||
                state.getSurveySettings().routesToRate.length <= index) return;

        String routeString = state.getSurveySettings().routesToRate[index];

        AviaMapsConverter avimaps = new AviaMapsConverter();
        // Each routesToRate entry is a serialized route handed to AviaMapsConverter; the callback
        // runs once it is imported.
        avimaps.importRoute(context, routeString, loadedRoute -> {

            loadedRoute.setMustCallHandleLoadedRoute();
            // If the loaded route can't be handled, the user is told and the step is skipped at
            // once through the continue logic, which moves to the next route or to completion.
            if (!loadedRoute.handleJustLoadedRoute(context))
            {
                oT.Alert.OkOnlyNoTitle(context, R.string.load_route_aip_missing);
                handleContinueSurveyButton(context);
                return;
            }

            // make it the active route
            ActiveRoute.getInstance(context).setRoute(context, loadedRoute);
            // Origin and destination are taken from the first and last leg names so
            // fillInRouteData can describe this route in the dialog.
            state.setRouteToPlanOrRate(context, loadedRoute.getLeg(0).getName(context, true), loadedRoute.getLeg(loadedRoute.getLegCount()-1).getName(context, true));

            showSurveyDialog(context, true);
        });
    }

    /**
     * Runs when the user presses continue. It validates the current step, and only when that
     * succeeds advances the step counter and starts the next step. Upload steps never advance
     * here; they advance inside uploadRoutes.
     */
    private static void handleContinueSurveyButton(Context context)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);

        boolean continueSurvey = false;
        switch (state.getStepType())
        {
            case RouteToPlan :
                continueSurvey = verifyRouteToPlan(context);
                break;
            // While an upload is pending only a notice is shown; after a failure or a cancelled
            // upload dialog, the upload is restarted.
            case UploadRoutes:
                if (!state.isRoutesUploadFailed())
                {
                    oT.Alert.OkOnlyNoTitle(context, R.string.phd_survey_uploadRoutes_inProgress);
                }
                else
                {
                    uploadRoutes(context);
                }
                break;
            // With no break this falls through to RouteToRate, so after the notice the survey also
            // continues.
            case SurveyGeneral :
                oT.Alert.OkOnlyNoTitle(context, R.string.phd_survey_open_online_survey);
            case RouteToRate:
                continueSurvey = true;
                break;
        }

        if (continueSurvey)
        {
            int step = state.getStep();

            // Planning steps run from 1 to routesToPlan.length: with 3 routes, steps 1 and 2 go to
            // the next route and step 3 moves on.
            if (step < state.getSurveySettings().routesToPlan.length)
            {
                // there are still more routes to plan (increase step and set route)
                state.setStep(context, step + 1, PhdSurveyState.StepType.RouteToPlan);
                setRouteToPlan(context);
            }
            else if (step == (state.getStepIdUploadRoutes() - 1))
            {
                // there are no more routes to plan -> upload routes data
                state.setStep(context, state.getStepIdUploadRoutes(), PhdSurveyState.StepType.UploadRoutes);
                uploadRoutes(context);
            }
            else if (step >= (state.getStepIdRateRoutes() - 1) &&
                    step < (state.getStepIdRateRoutes() - 1 + state.getSurveySettings().routesToRate.length))
            {
                // there are still more routes to rate (increase step and set route)
                state.setStep(context, step + 1, PhdSurveyState.StepType.RouteToRate);
                setRouteToRate(context);
            }
            else
            {
                handleCompletedSurvey(context);
            }
        }
    }

    /**
     * Clearing preChecksComplete makes the next runPreChecks contact the server again instead of
     * reusing today's result.
     */
    public static void handleAbortSurvey(Context context)
    {
        preChecksComplete = false; // so we check again the situation
        PhdSurveyState.reset(context);
        ActiveRoute.getInstance(context).reset(context);

        fireExternalListener(false);
    }

    /**
     * Marking participation makes later pre-checks fail for the day, so the survey is not offered
     * again.
     */
    private static void handleCompletedSurvey(Context context)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);

        state.setParticipated(context, true);
        ActiveRoute.getInstance(context).reset(context);
        deleteSurveyAircraft(context);

        fireExternalListener(false);
        oT.Alert.OkOnly(context, context.getString(R.string.phd_survey_finished_title), getMessage(context, "thankYou", R.string.phd_survey_finished));
    }

    /**
     * Builds the step message from string resources with placeholders. A freshly started step gets
     * a single non-cancelable OK dialog. Later calls add a hint about the buttons and offer
     * continue, stay (no action) and abort.
     */
    public static void showSurveyDialog(Context context, boolean justStartedStep)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);

        String msg = "";

        PhdSurveyState.StepType stepType = state.getStepType();
        String strContinue = context.getString(R.string.phd_survey_continue);
        String strStay = context.getString(R.string.phd_survey_stay);
        // The hint only applies to plan and rate steps when the dialog is reopened, not when it
        // first appears.
        if (!justStartedStep && (stepType == PhdSurveyState.StepType.RouteToPlan || stepType == PhdSurveyState.StepType.RouteToRate))
        {
            msg = context.getString(R.string.phd_survey_hint_continue);
            msg = msg.replace("{continue}", strContinue);
            msg = msg.replace("{stay}", strStay);
            msg += "\n\n";
        }

        switch (state.getStepType())
        {
            case RouteToPlan:
            {
                String m = context.getString(state.getStep() == 1 ? R.string.phd_survey_step_1 : R.string.phd_survey_plan_route);
                msg += fillInRouteData(context, m);
                break;
            }
            // The upload step has its own dialog, so uploadRoutes is opened instead and this
            // method returns without another dialog.
            case UploadRoutes:
            {
                uploadRoutes(context);
                return;
            }
            case RouteToRate:
            {
                String m = context.getString(R.string.phd_survey_rate_route);
                msg += fillInRouteData(context, m);
                break;
            }
        }

        // SurveyGeneral has no case above, so its message stays empty here.
        if (justStartedStep)
        {
            if (stepType == PhdSurveyState.StepType.RouteToPlan || stepType == PhdSurveyState.StepType.RouteToRate)
            {
                msg += "\n\n";
                msg += context.getString(R.string.phd_survey_hint_survey_button);
            }
            oT.Alert.OkOnlyNotCancelable(context, getSurveyDialogTitle(context), msg, (dialog, which)->{fireExternalListener(true);});
        }
        else
        {
            oT.Alert.ThreeButtons(context,
                    getSurveyDialogTitle(context),
                    msg,
                    strContinue,
                    strStay,
                    context.getString(R.string.phd_survey_abort),
                    (dialog, which) -> {
                        handleContinueSurveyButton(context);
                    },
                    (dialog, which) -> {},
                    (dialog, which) -> {
                        handleAbortSurvey(context);
                    },
                    true
            );
        }
    }

    /**
     * Fills {step} and {total_steps}; the total is -1 when no settings are cached.
     */
    public static String getSurveyDialogTitle(Context context)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);
        String title = context.getString(R.string.phd_survey_dialog_title);
        title = title.replace("{step}", String.valueOf(state.getStep()));
        int totalSteps = getTotalStepCount(context);
        title = title.replace("{total_steps}", String.valueOf(totalSteps));
        return title;
    }

    /**
     * Fills {origin}, {destination} and {direction} from the stored route idents; the direction is
     * the cardinal direction of the bearing from origin to destination.
     */
    private static String fillInRouteData(Context context, String msg)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);
        Airport airportOrigin = Data.aip.getAirportByIdent(context, state.getRouteOrigin());
        Airport airportDestination = Data.aip.getAirportByIdent(context, state.getRouteDestination());

        double direction = oT.Geo.getBearing(airportOrigin, airportDestination);
        String directionStr = oT.Geo.getCardinalDirectionString(context, direction, GeoEnum.CardinalDirectionResolution.MainCardinals);

        msg = msg.replace("{origin}", airportOrigin.name + " (" + airportOrigin.icao + ")");
        msg = msg.replace("{destination}", airportDestination.name + " (" + airportDestination.icao + ")");
        msg = msg.replace("{direction}", directionStr);

        return msg;
    }

    /**
     * Accepts the planned active route only if it uses the survey aircraft and starts and ends at
     * the stored airports; legs in between are allowed. On success the route is recorded for the
     * later upload.
     */
    private static boolean verifyRouteToPlan(Context context)
    {
        PhdSurveyState state = PhdSurveyState.getInstance(context);
        Route route = ActiveRoute.get(context);
        // On a wrong aircraft a new survey aircraft is created and assigned to the route
        // asynchronously, and false is returned, so the user must press continue again.
        if (route.getAircraftModelId(context) != state.getAircraftUid())
        {
            oT.Alert.OkOnlyNoTitle(context, context.getString(R.string.phd_survey_plan_route_incorrect_aircraft).replace("{survey_ac_name}", SURVEY_AIRCRAFT_NAME));
            PhDSurvey.deleteSurveyAircraft(context);
            AircraftModel newAircraftModel = PhDSurvey.getSurveyAircraft(context);
            Data.Sync.insert(context, "ac_model", newAircraftModel, (context1, uid)->{
                state.setAircraftUid(context, uid);
                route.setAircraftModelId(context, uid);
            });
            return false;
        }

        int legCount = route.getLegCount();
        // legCount is checked first so getLeg is only called with two or more legs, and null
        // airports are rejected before their icao is read.
        if (
                legCount < 2
                        || route.getLeg(0).getAirport() == null
                        || route.getLeg(legCount-1).getAirport() == null
                        || !state.getRouteOrigin().equals(route.getLeg(0).getAirport().icao)
                        || !state.getRouteDestination().equals(route.getLeg(legCount-1).getAirport().icao)
        )
        {
            oT.Alert.OkOnlyNoTitle(
                    context,
                    context.getString(R.string.phd_survey_plan_route_incorrect_route)
                            .replace("{origin}", state.getRouteOrigin())
                            .replace("{destination}", state.getRouteDestination())
            );
            return false;
        }

        // all good!
        state.addPlannedRoute(context, route);
        // true lets handleContinueSurveyButton advance to the next step.
        return true;
    }

    /**
     * Asks for consent to follow-up contact. OK uploads the map settings and planned routes as
     * JSON together with the AIP index cycle date. Cancel marks the upload as failed, so continue
     * later reopens this dialog.
     */
    private static void uploadRoutes(Context context)
    {
        oT.Alert.WithCheckbox(context, getSurveyDialogTitle(context),
                context.getString(R.string.phd_survey_uploadRoutes),
                context.getString(R.string.phd_survey_uploadRoutes_allowFollowUp),
                true, false,
                context.getString(R.string.ok), "",
                (isChecked) -> Data.aip.doWithIndex(context, (index)->{
                    PhdSurveyState state = PhdSurveyState.getInstance(context);
                    // The AIP data cycle date is sent along with the routes so the server knows
                    // which data they were planned on.
                    String indexTime = oT.DateTime.getDateAsString(index.meta.cycle, Data.Device.dateFormat2Display);
                    PhDSurveyAPIHandler.ParticipateRequestData postData = new PhDSurveyAPIHandler.ParticipateRequestData(
                            oT.Json.toJson(new PhDMapSettings(context)),
                            oT.Json.toJson(new PhDRoutesBundle(context, state.getPlannedRoutes()))
                    );

                    apiHandler.participate(context, Data.AccountHandler.getUserAccount(context), isChecked, indexTime, postData, new OnParticipateListener() {
                        @Override
                        public void onParticipated(Context context, long id)
                        {
                            state.setParticipationId(context, id);
                            // The step becomes SurveyGeneral at once so progress is shown even if
                            // the browser can't open.
                            state.setStep(context, state.getStepIdSurvey(), PhdSurveyState.StepType.SurveyGeneral); // for progress display
                            oT.Threading.runOnUiThread(()->{
                                String url = state.getSurveySettings().surveyUrl.replace("{id}", String.valueOf(id));
                                // The "{id}" in the survey URL becomes the participation id;
                                // rating starts only if the browser opened, otherwise the step
                                // stays at SurveyGeneral.
                                if (oT.Intent.openUrlInBrowser(context, url))
                                {
                                    state.setStep(context, state.getStepIdRateRoutes(), PhdSurveyState.StepType.RouteToRate);
                                    PhDSurvey.setRouteToRate(context);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Context context, String errorDescription)
                        {
                            // The failed flag lets the continue button retry. Choosing yes clears
                            // it and retries now; no keeps it set.
                            state.setRoutesUploadFailed(context, true);
                            oT.Alert.TwoButtonsNoTitle(context, R.string.phd_survey_uploadRoutes_failed, R.string.yes, R.string.no, (a,b)->{
                                state.setRoutesUploadFailed(context, false);
                                uploadRoutes(context);
                            }, (x,y)->{});
                        }
                    });
                }), (isChecked) -> PhdSurveyState.getInstance(context).setRoutesUploadFailed(context, true));
    }
}
