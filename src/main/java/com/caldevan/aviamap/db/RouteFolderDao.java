package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.RoomDatabase;

import co.melvetro.api.sync.Conflicts;
import co.melvetro.api.sync.DbAdapter;
import co.melvetro.api.sync.DeletedSyncables;
import co.melvetro.api.sync.MergeTools;
import co.melvetro.api.sync.SyncAPIHandler;

import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.util.DataTools;

import java.util.List;

/**
 * Sync adapter for route folders; a folder holds the ids of the routes it contains and no route
 * data.
 */
public abstract class RouteFolderDao extends DbAdapter<dbRouteFolder, RouteFolder> {


    public RouteFolderDao(RoomDatabase db) {
        super(db);
    }

    @Override
    protected RouteFolder String2Data(String sData) {
        return DbConverters.toRouteFolder(sData);
    }

    @Override
    protected String Data2String(RouteFolder data) {
        return DbConverters.fromRouteFolder(data);
    }

    @Override
    protected String getTableName() {
        return "route_folders";
    }

    @Override
    protected RouteFolder prepareDataForPushToAPI(Context context, RouteFolder data) {

        //Prepare the data for push to the API (e.g. mapping local IDs to API IDs)
        //Return null if the data cannot be prepared (e.g. due to missing dependencies)

        RouteFolder cloneData = new RouteFolder(data.name);

        RouteDao dao = DataTools.getDB(context).routeDao();
        for(Long routeId : data.routeIds){
            Long apiDbId = dao.getCloudDbIdById(routeId);
            // A route without a cloud id holds back the whole folder until that route has been
            // pushed.
            if(apiDbId==null) return null;

            cloneData.routeIds.add(apiDbId);
        }

        return cloneData;
    }


    @Override
    protected PreparedDataFromAPI prepareDataForUpdateFromAPI(Context context, dbRouteFolder dbItem, SyncAPIHandler.APISyncableItem cloudItem) {

        RouteFolder cloudData = String2Data(cloudItem.data);

        // A fresh folder is filled with local ids only; cloud ids that cannot be mapped are
        // dropped rather than copied over.
        RouteFolder changedData = new RouteFolder(cloudData.name);

        boolean hasBeenModified = false;

        //region Mapping Cloud Db ID to local

        //* RouteId (items) *//
        RouteDao routeDao = DataTools.getDB(context).routeDao();
        for (long apiRouteId : cloudData.routeIds) {
            // Dropping a deleted route changes the folder, so the folder is pushed again without
            // it.
            if (DeletedSyncables.getInstance(context).isDeleted("route", apiRouteId)) {
                //RouteId not existing anymore (cloud items were deleted) - Call it a day!
                hasBeenModified = true;
            } else {
                Long dbRouteId = routeDao.getIdByCloudDbId(apiRouteId);
                if (dbRouteId != null) { //cloudDbId associated routeId exists locally

                    changedData.routeIds.add(dbRouteId);

                } else {
                    //Missing RoutedTracks (cloud items exist but not locally yet, cannot merge)
                    if (Conflicts.getInstance(context).isConflictFromCloud("route", apiRouteId)) {
                        Conflicts.Conflict conflict = new Conflicts.Conflict(Conflicts.Conflict.eType.ConflictingDependencies,
                                "route_folder",
                                -1,
                                cloudItem);
                        Conflicts.getInstance(context).addConflict(context, conflict);
                        return null;
                    } else {
                        //Missing RoutedTracks (cloud items exist but not locally yet, can be "ignored")
                        hasBeenModified = true;
                    }
                }
            }
        }
        //endregion

        return new PreparedDataFromAPI(changedData, hasBeenModified);
    }


    @Override
    protected void mergeDataForUpdateFromAPI(Context context, dbRouteFolder dbItem, PreparedDataFromAPI preparedData){

        //Merges conflicting values (before preparation)
        //The merged values need to be both updated locally and published/reflected into pulled cloud data

        //ONLY use this is you know what you're doing!

        if(dbItem.parentData!=null && dbItem.data!=null && preparedData.data!=null) {

            MergeTools.MergeResult mergeResult;

            mergeResult = MergeTools.mergeLists(dbItem.parentData.routeIds,
                    dbItem.data.routeIds,
                    preparedData.data.routeIds);

            //local is changed
            if (mergeResult.bEditedLocal) {
                dbItem.data.routeIds = mergeResult.mergedLocal;
                // The local side is written at once, while remote changes go out through
                // bChangedData on the next push.
                dbItem.update(context, dbItem.data);

                //Update database
                _update(dbItem);
            }

            //remote is changed - set bDataChanged to true so data will be re-published
            if (mergeResult.bEditedRemote) {
                preparedData.data.routeIds = mergeResult.mergedRemote;
                preparedData.bChangedData = true;
            }

        }
    }


    @Override
    protected void handleInsertedItem(dbRouteFolder dbItem) {

    }

    @Override
    protected dbRouteFolder getSimilarByData(SyncAPIHandler.APISyncableItem apiData, List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> allPulledData){
        //Find a similar item locally or in the pulled cloud items from data stored in its "data"

        RouteFolder other_obj = String2Data(apiData.data);

        // Folders are matched only by name, and the first folder found by that name is used.
        return getFirstByName(other_obj.name);

    }

    @Override
    protected dbRouteFolder getNewDbItem(Context context, RouteFolder data) {
        return new dbRouteFolder(context, data);
    }


    /**
     * A positive uid gives that folder's route ids, or null if the folder does not exist; zero or
     * below gives every route that is in no folder.
     */
    public List<Long> getListOfRouteUids(long folderUid) {

        if(folderUid>0) {
            dbRouteFolder folder = getById(folderUid);
            if(folder!=null) {
                return folder.data.routeIds;
            }

            return null;
        }

        //No folder: collect the routes not assigned to any folder

        List<Long> allItems = ((AppDatabase)db).routeDao().getAllIds();

        List<dbRouteFolder> allFolders = getAll();
        for (dbRouteFolder folder : allFolders) {
            if (folder.data.routeIds.size() > 0) {
                int count = allItems.size();
                // Walking backwards keeps the indices valid while items are removed.
                for (int i = count-1; i >= 0; i--) {
                    if (folder.data.routeIds.contains(allItems.get(i))) {
                        allItems.remove(i);
                    }
                }
            }
        }

        return allItems;
    }

}
