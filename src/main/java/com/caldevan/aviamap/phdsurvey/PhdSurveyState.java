/*
 * Holds the survey's saved progress as one shared instance that is created on first use from the
 * JSON file "phd/phd_survey_state.json", or fresh if that load returns null. Every getter reads
 * under the shared read lock. Every setter changes fields under the write lock and, except
 * setAskedDuringRuntime, then writes the whole object back to the file through safe.
 * setSurveySettings has to run before the step ids mean anything, because it derives them from the
 * number of routes to plan. reset deletes the file and returns the in-memory instance to its
 * defaults.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;

import co.melvetro.api.phdsurvey.SurveySettings;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import com.caldevan.aviamap.route.Route;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This stores and keeps track of the current survey state and logic
 */

public class PhdSurveyState {
    /**
     * Created by the first getInstance call and kept for the life of the process; reset clears its
     * fields but keeps the object.
     */
    transient private static PhdSurveyState instance = null;

    /**
     * A single static lock guards both the instance reference and every field of that instance.
     */
    private static final ReadWriteActionLock rwl = new ReadWriteActionLock();
    transient private boolean askedDuringRuntime;

    private boolean doNotAskAgain;
    private boolean participated;
    private SurveySettings surveySettings;
    private Date surveySettingsDate;

    private StepType stepType;
    private int step;
    private int stepId_UploadRoutes;
    private int stepId_Survey;
    private int stepId_RateRoutes;

    private String routeOrigin;
    private String routeDestination;
    private long aircraftUid;
    private long participationId;
    private List<Route> plannedRoutes;
    private boolean routesUploadFailed;

    /**
     * Double-checked creation: the cheap read-locked check covers the common case, and the check
     * is repeated under the write lock so two racing callers load the file only once.
     */
    public static PhdSurveyState getInstance(Context context){
        PhdSurveyState s = rwl.readAction( ()->instance );
        return s==null ? rwl.writeAction(()->{
            if(instance==null) {
                instance = oT.Json.fromJsonFile(context, "phd/phd_survey_state.json", PhdSurveyState.class);
                if (instance == null)
                    instance = new PhdSurveyState();
            }
            return instance;
        }) : s;
    }

    private PhdSurveyState(){
       init();
    }

    /**
     * Writes the state to its json file; callers hold the write lock.
     */
    private void safe(Context context){
        // Each setter calls this at the end of its own write action, so the file already holds the
        // change when the lock is released.
        rwl.readAction(()-> oT.Json.toJsonFile(context, "phd/phd_survey_state.json", this));
    }

    /**
     * Sets the defaults used for a fresh state and after reset: no settings, step 0 of type
     * RouteToPlan, empty route strings, an empty planned-route list and participationId -1 until
     * setParticipationId runs.
     */
    private void init(){
        surveySettings = null;
        surveySettingsDate = null;
        participated = false;
        doNotAskAgain = false;
        askedDuringRuntime = false;

        step = 0;
        stepType = StepType.RouteToPlan;
        stepId_UploadRoutes = 0;
        stepId_Survey = 0;
        stepId_RateRoutes = 0;

        routeOrigin = "";
        routeDestination = "";
        aircraftUid = 0;

        plannedRoutes = new ArrayList<>();
        participationId = -1;
        routesUploadFailed = false;
    }

    /**
     * The file is deleted first and the existing instance is reset in place, so references already
     * handed out see the defaults; nothing is written again until the next persisting setter.
     */
    public static void reset(Context context){
        rwl.writeAction(()->{
            oT.IO.deleteFile(context, "phd/phd_survey_state.json");
            if(instance!=null) instance.init();
        });
    }

    public enum StepType {RouteToPlan, UploadRoutes, SurveyGeneral, RouteToRate};

    public SurveySettings getSurveySettings(){
        return rwl.readAction(()->surveySettings);
    }
    public Date getSurveySettingsDate(){
        return rwl.readAction(()->surveySettingsDate);
    }
    /**
     * Step ids follow the routes to plan; for example, with 3 routes to plan the upload step is 4,
     * the survey step is 5 and the rating step is 6. The settings date is stamped in UTC at the
     * moment of this call.
     */
    public void setSurveySettings(Context context, SurveySettings surveySettings){
        rwl.writeAction(()->{
            this.surveySettings = surveySettings;
            this.surveySettingsDate = oT.DateTime.getUTCdatetimeAsDate();
            stepId_UploadRoutes = surveySettings.routesToPlan.length + 1;
            stepId_Survey = surveySettings.routesToPlan.length + 2;
            stepId_RateRoutes = surveySettings.routesToPlan.length + 3;
            safe(context);
        });
    }

    public int getStepIdUploadRoutes(){
        return rwl.readAction(()->stepId_UploadRoutes);
    }
    public int getStepIdSurvey(){
        return rwl.readAction(()->stepId_Survey);
    }
    public int getStepIdRateRoutes(){
        return rwl.readAction(()->stepId_RateRoutes);
    }

    public boolean participated(){
        return rwl.readAction(()->participated);
    }
    public void setParticipated(Context context, boolean participated){
        rwl.writeAction(()->{
            this.participated = participated;
            safe(context);
        });
    }

    public boolean doNotAskAgain(){
        return rwl.readAction(()->doNotAskAgain);
    }
    public void setDoNotAskAgain(Context context, boolean doNotAskAgain){
        rwl.writeAction(()->{
            this.doNotAskAgain = doNotAskAgain;
            safe(context);
        });
    }

    public boolean isAskedDuringRuntime(){
        return rwl.readAction(()->askedDuringRuntime);
    }
    /**
     * Only setter that does not persist, so this flag lasts only as long as the process.
     */
    public void setAskedDuringRuntime(boolean askedDuringRuntime){
        rwl.writeAction(()->this.askedDuringRuntime = askedDuringRuntime);
    }

    /**
     * True once a step past 0 has been reached and participation is not yet recorded; for example,
     * step 2 with participated false gives true.
     */
    public boolean isInProgress(){
        return rwl.readAction(()->step>0 && !participated);
    }

    public int getStep(){
        return rwl.readAction(()->step);
    }
    /**
     * Step number and step type are stored and saved together so they never disagree on disk.
     */
    public void setStep(Context context, int step, StepType stepType){
        rwl.writeAction(()->{
            this.step = step;
            this.stepType = stepType;
            safe(context);
        });
    }
    public StepType getStepType(){
        return rwl.readAction(()->stepType);
    }

    public String getRouteOrigin(){
        return rwl.readAction(()->routeOrigin);
    }
    public String getRouteDestination(){
        return rwl.readAction(()->routeDestination);
    }
    public void setRouteToPlanOrRate(Context context, String routeOrigin, String routeDestination){
        rwl.writeAction(()->{
            this.routeOrigin = routeOrigin;
            this.routeDestination = routeDestination;
            safe(context);
        });
    }

    public long getAircraftUid(){
        return rwl.readAction(()->aircraftUid);
    }
    public void setAircraftUid(Context context, long aircraftUid){
        rwl.writeAction(()->{
            this.aircraftUid = aircraftUid;
            safe(context);
        });
    }

    /**
     * The list only grows here; only init empties it.
     */
    public void addPlannedRoute(Context context, Route route){
        rwl.writeAction(()->{
            plannedRoutes.add(new Route(route, true)); //Store a copy of the route
            safe(context);
        });
    }
    /**
     * Returns the stored list itself rather than a copy.
     */
    public List<Route> getPlannedRoutes(){
        return rwl.readAction(()->plannedRoutes);
    }

    public long getParticipationId(){
        return rwl.readAction(()->participationId);
    }
    public void setParticipationId(Context context, long participationId){
        rwl.writeAction(()->{
            this.participationId = participationId;
            safe(context);
        });
    }

    public boolean isRoutesUploadFailed(){
        return rwl.readAction(()->routesUploadFailed);
    }
    public void setRoutesUploadFailed(Context context, boolean routesUploadFailed){
        rwl.writeAction(()->{
            this.routesUploadFailed = routesUploadFailed;
            safe(context);
        });
    }
}
