/*
 * Extends a survey participation record with values that are built lazily and never serialized:
 * the routes bundle parsed from the JSON text in routes and linked to a local aircraft model, and
 * the SurveyBatch whose origin and destination pairs match those routes. All methods synchronize
 * on the instance. The bundle is published only after every route has been linked to an aircraft
 * model uid, which may need an asynchronous insert, so getRoutesBundle can return null and
 * getBatch can return INVALID until that insert finishes. preload only triggers both lookups.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;

import co.melvetro.api.phdsurvey.SurveyParticipation;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

public class SurveyAnalysisItem extends SurveyParticipation {
    private transient PhDRoutesBundle routesBundle;
    private transient SurveyBatch     batch;
    /**
     * Set when the aircraft model insert is started, so repeated calls during the insert do not
     * start another.
     */
    private transient boolean         acModelInsertPending;
    public SurveyAnalysisItem(){
        routesBundle = null;
        batch        = null;
    }

    public synchronized void preload(Context context){
        getRoutesBundle(context);
        getBatch(context);
    }

    /**
     * If an aircraft model with the bundle's name already exists locally, the routes are linked
     * and the bundle is published right away; otherwise the model is inserted and the bundle is
     * published from the insert callback.
     */
    public synchronized PhDRoutesBundle getRoutesBundle(Context context){
        if(routesBundle==null) {
            // This local shadows the field, and the field is assigned only once its routes are
            // linked.
            final PhDRoutesBundle routesBundle = oT.Json.fromJson(this.routes, PhDRoutesBundle.class);
            if(routesBundle!=null) {
                final dbAircraftModel existingModel = DataTools.getDB(context).aircraftModelDao().getFirstByName(routesBundle.aircraftModel.getName());
                if (existingModel != null) {
                    updateRoutesWithAcModel(context, routesBundle, existingModel.uid);
                    this.routesBundle = routesBundle;
                } else if (!acModelInsertPending) {
                    acModelInsertPending = true;
                    Data.Sync.insert(context, "ac_model", routesBundle.aircraftModel, (ctx, acmUid) -> {
                        // Locks the same monitor as the methods, so publication cannot interleave
                        // with getRoutesBundle or getBatch.
                        synchronized (SurveyAnalysisItem.this) {
                            updateRoutesWithAcModel(context, routesBundle, acmUid);
                            this.routesBundle = routesBundle;
                        }
                    });
                }
            }
        }
        // This returns the field, not the parsed local, so it stays null while the insert is
        // pending.
        return routesBundle;
    }
    /**
     * Each route is marked to redo its load handling, and the aircraft model id is set only when
     * handleJustLoadedRoute returns true.
     */
    private synchronized void updateRoutesWithAcModel(Context context, PhDRoutesBundle routesBundle, long acmUid){
        for(Route route : routesBundle.routes) {
            route.setMustCallHandleLoadedRoute();
            if (route.handleJustLoadedRoute(context))
                route.setAircraftModelId(context, acmUid);
        }
    }

    public synchronized SurveyBatch getBatch(Context context){
        if(batch==null){
            // This can still be null while the aircraft model insert is pending; INVALID is then
            // returned without being stored, so a later call computes the batch.
            final PhDRoutesBundle routesBundle = getRoutesBundle(context);
            if (routesBundle == null)
                return SurveyBatch.INVALID;
            // Picks a batch in which any pair matches any route whose first leg's airport ICAO
            // equals the pair's first value and whose last leg's airport equals its second; for
            // example, a route from EDVE to EDAY yields batch 1. When nothing matches, INVALID is
            // stored, so the search is not repeated.
            this.batch = SurveyBatch
                             .BATCHES.stream()
                             .filter(batch->
                                                 batch.routes.stream().anyMatch(routeDesc ->
                                                                                        routesBundle.routes.stream().anyMatch(route ->
                                                                                                                                      route.getLeg(0)
                                                                                                                                      .getAirport().icao.equals(routeDesc.first)
                                                                                                                                      &&
                                                                                                                                      route.getLeg(route.getLegCount() - 1)
                                                                                                                                      .getAirport().icao.equals(routeDesc.second))))
                             .findAny()
                             .orElse(SurveyBatch.INVALID);
        }
        return batch;
    }
}
