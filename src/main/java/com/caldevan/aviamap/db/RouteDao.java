package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.RoomDatabase;

import co.melvetro.api.sync.Conflicts;
import co.melvetro.api.sync.DbAdapter;
import co.melvetro.api.sync.DeletedSyncables;
import co.melvetro.api.sync.SyncAPIHandler;

import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

import java.util.List;

/**
 * Room DAO for the "routes" table that also acts as the sync adapter, translating Route objects
 * between local row ids and cloud ids in both directions.
 */
public abstract class RouteDao extends DbAdapter<dbRoute, Route> {


    public RouteDao(RoomDatabase db) {
        super(db);
    }

    @Override
    protected Route String2Data(String sData) {
        return DbConverters.toRoute(sData);
    }

    @Override
    protected String Data2String(Route data) {
        return DbConverters.fromRoute(data);
    }

    @Override
    protected String getTableName() {
        return "routes";
    }

    @Override
    protected Route prepareDataForPushToAPI(Context context, Route data) {

        //Prepare the data for push to the API (e.g. mapping local IDs to API IDs)
        //Return null if the data cannot be prepared (e.g. due to missing dependencies)

        Route cloneData = new Route(data, true);

        // The clone sent to the cloud carries uid -1 so the local row id never leaks into the
        // pushed data; the original Route is left untouched.
        cloneData.uid = -1;

        //region Map Local Aircraft Model ID to CloudDbId
            //On Cloud, the ID of the Aircraft Model is stored in the AircraftModel table, on the syncDbId.
                //It will be used to get mapped to the corresponding id on other devices.
            //On local db, the ID of the Aircraft Model the route is to be used with is stored in the data item.
                //We will map the local uid to the API ID for cloud
        long localAircraftModelID = cloneData.getAircraftModelId(context);
        // An aircraft model id of -1 means no model is set, so nothing needs mapping.
        if(localAircraftModelID!=-1){
            Long apiDbID = DataTools.getDB(context).aircraftModelDao().getCloudDbIdById(localAircraftModelID);
            // The model exists locally but has no cloud id yet, so the route cannot be pushed in
            // this pass; returning null defers it.
            if(apiDbID==null){
                //Missing value
                return null;
            }
            cloneData.setAircraftModelIdForAPI(apiDbID);

        }
        //endregion

        //region Map Local Waypoints IDs to CloudDbId
        //On Cloud, the ID of the Waypoints are stored in the Waypoints tables, on the syncDbId.
        //It will be used to get mapped to the corresponding id on other devices.
        //On local db, the ID of the Waypoints the route is made of is stored in the data item.
        //We will map the local uid to the API ID for cloud
        if(cloneData.getLegCount()>0) {
            UserWaypointDao dao = DataTools.getDB(context).userWaypointDao();
            for (Leg leg : cloneData.getAllLegs()) {
                // Only user waypoints point at other synced rows; other waypoint types are pushed
                // as they are.
                if (leg.getType() == Data.eWaypointTypes.userWaypoint) {
                    //Local userWaypoint
                    if (leg.getUserWaypoint().uid > 0) { //Local userWaypoint
                        Long cloudDbId = dao.getCloudDbIdById(leg.getUserWaypoint().uid);
                        // One unsynced waypoint blocks the whole route, since a partial mapping
                        // would leave a local id in cloud data.
                        if (cloudDbId == null) return null;
                        leg.getUserWaypoint().uid = cloudDbId;
                    }
                }
            }
        }
        //endregion

        return cloneData;
    }

    @Override
    protected DbAdapter<dbRoute, Route>.PreparedDataFromAPI prepareDataForUpdateFromAPI(Context context, dbRoute dbItem, SyncAPIHandler.APISyncableItem cloudItem) {

        // Data is parsed from the cloud string, so the route starts with cloud ids that must be
        // turned back into local ids below.
        Route data = String2Data(cloudItem.data);

        boolean hasBeenModified = false;

        // Keep the local row id when updating an existing item; a new item keeps whatever uid the
        // cloud data held.
        if(dbItem!=null) data.uid = dbItem.uid;

        //region Mapping Cloud Db ID to local Db ID

        //* AircraftModelID *//
        long apiAircraftModelID = data.getAircraftModelIdFromAPI();
        if(apiAircraftModelID!=-1){
            // A deleted cloud model falls back to the default aircraft, and hasBeenModified makes
            // the changed route get pushed again.
            if(DeletedSyncables.getInstance(context).isDeleted("ac_model", apiAircraftModelID)){
                //Missing DependencyMissingItems (cloud items were deleted) - Set aircraftModel to Default one
                data.setAircraftModelIdForAPI(AircraftTools.getDefaultAircraftId(context));
                hasBeenModified = true;
            }
            else{
                Long dbId = DataTools.getDB(context).aircraftModelDao().getIdByCloudDbId(apiAircraftModelID);
                if(dbId!=null) {

                    data.setAircraftModelIdForAPI(dbId);

                } else {
                    //Missing DependencyMissingItems (cloud items exist but not locally yet, cannot merge)
                    if(Conflicts.getInstance(context).isConflictFromCloud("ac_model",apiAircraftModelID)){
                        Conflicts.Conflict conflict = new Conflicts.Conflict(Conflicts.Conflict.eType.ConflictingDependencies,
                                "route",
                                -1,
                                cloudItem);
                        Conflicts.getInstance(context).addConflict(context, conflict);
                        return null;
                    }
                    else {
                        data.setAircraftModelIdForAPI(AircraftTools.getDefaultAircraftId(context));
                        hasBeenModified = true;
                    }

                }
            }
        }

        //* UserWaypoint ID *//
        if(data.getLegCount()>0) {
            UserWaypointDao dao = DataTools.getDB(context).userWaypointDao();
            for (Leg leg : data.getAllLegs()) {
                if (leg.getType() == Data.eWaypointTypes.userWaypoint) {
                    //cloud or local userWaypoint
                    if (leg.getUserWaypoint().uid > 0) { //Cloud userWaypoint

                        // A waypoint deleted in the cloud is turned into an unsynced local
                        // waypoint (uid -1) instead of dropping the leg.
                        if (DeletedSyncables.getInstance(context).isDeleted("user_wp", leg.getUserWaypoint().uid)) {
                            //Missing DependencyMissingItems (cloud items were deleted) - Set userWaypoint id to -1, local item
                            leg.getUserWaypoint().uid = -1;
                            hasBeenModified = true;
                        } else {
                            Long dbId = dao.getIdByCloudDbId(leg.getUserWaypoint().uid);
                            if (dbId != null) {

                                leg.getUserWaypoint().uid = dbId;

                            } else {
                                //Missing DependencyMissingItems (cloud items exist but not locally yet, cannot merge)
                                if (Conflicts.getInstance(context).isConflictFromCloud("user_wp", leg.getUserWaypoint().uid)) {
                                    Conflicts.Conflict conflict = new Conflicts.Conflict(Conflicts.Conflict.eType.ConflictingDependencies,
                                            "route",
                                            -1,
                                            cloudItem);
                                    Conflicts.getInstance(context).addConflict(context, conflict);
                                    return null;
                                } else {
                                    //Missing DependencyMissingItems (cloud items exist but not locally yet, can be "ignored")
                                    leg.getUserWaypoint().uid = -1;
                                    hasBeenModified = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        //endregion

        return new PreparedDataFromAPI(data, hasBeenModified);
    }


    /**
     * Routes count as the same when the name matches within the same folder; the folder comes from
     * the pulled route_folder list, since the route itself stores none.
     */
    @Override
    protected dbRoute getSimilarByData(SyncAPIHandler.APISyncableItem apiData, List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> allPulledData){
        //Find a similar item locally or in the pulled cloud items from data stored in its "data"

        //Routes will be matched when they have the same name and belong to the same folder!

        dbRoute other = null;

        Route other_obj = String2Data(apiData.data);

        String name = null;
        // A route whose name cannot be read has no match, so it is treated as new.
        try {
            name = other_obj.getName(null);
        }catch (Exception e){
            return null;
        }

        //Find associated localFolderId (the folder is NOT stored in the route)
        long associatedLocalFolderId = -1;
        int idx = getIndexOfSyncList(allPulledData, "route_folder");
        // The first pulled folder that lists this route wins; the search stops there even when no
        // local folder matches it.
        if(idx>=0) { //Cloud routeFolders - use the first one containing this route
            for (SyncAPIHandler.APISyncableItem cloudFolderItem : allPulledData.get(idx).data) {
                RouteFolder routeFolder = DbConverters.toRouteFolder(cloudFolderItem.data);
                if (routeFolder.routeIds.contains(apiData.dbId)) {
                    //This folder contains that itemId, check if it exists locally
                    RouteFolderDao dao = ((AppDatabase)db).routeFolderDao();
                    dbRouteFolder localfolder = dao.getByCloudDbId(cloudFolderItem.dbId);
                    // A folder that has not been synced yet is matched by name so that both
                    // devices' folders are treated as the same.
                    if(localfolder==null){ //try getting by name
                        localfolder = dao.getFirstByName(routeFolder.name);
                    }
                    if (localfolder != null) {
                        associatedLocalFolderId = localfolder.uid;
                    }
                    break;
                }
            }
        }

        //obtain the list of routes ids from the associated dbRouteFolder
        List<Long> routeIdsList = ((AppDatabase)db).routeFolderDao().getListOfRouteUids(associatedLocalFolderId);
        if(routeIdsList != null && routeIdsList.size()>0) {

            RouteDao dao = ((AppDatabase)db).routeDao();

            for(Long routeId : routeIdsList){
                dbRoute db = dao.getById(routeId);
                // The comparison runs on the stored name column, not the name inside the route
                // data.
                if(db.name.equals(name)){
                    other = db;
                    break;
                }
            }

        }
        return other;
    }


    @Override
    protected dbRoute getNewDbItem(Context context, Route data) {
        return new dbRoute(context, data);
    }

    @Override
    protected void mergeDataForUpdateFromAPI(Context context, dbRoute dbItem, PreparedDataFromAPI preparedData) {

        //Merges conflicting values (before preparation)
        //The merged values need to be both updated locally and published/reflected into pulled cloud data

        //ONLY use this is you know what you're doing!

    }

    @Override
    protected void handleInsertedItem(dbRoute dbItem) {
        // The data copy of uid only becomes known after insert, so it is written back and the row
        // is updated a second time.
        dbItem.data.uid = dbItem.uid;
        _update(dbItem);
    }
}
