/*
 * Adapts the aircraft_models table to the DbAdapter sync base. It names the table and converts
 * AircraftModel values to and from stored strings through DbConverters. It also supplies the hooks
 * used when items arrive from or go to the sync API. AircraftModelDao_Impl provides the SQL behind
 * getMinId and the base class's abstract query methods.
 */
package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RoomDatabase;

import co.melvetro.api.sync.DbAdapter;
import co.melvetro.api.sync.SyncAPIHandler;

import com.caldevan.aviamap.acmodel.AircraftModel;

import java.util.List;

@Dao
public abstract class AircraftModelDao extends DbAdapter<dbAircraftModel, AircraftModel> {

    public AircraftModelDao(RoomDatabase db) {
        super(db);
    }

    @Override
    protected String getTableName(){ return "aircraft_models"; }


    /**
     * Returns the smallest uid in the table.
     */
    @Query("SELECT MIN(uid) FROM aircraft_models")
    abstract public int getMinId();

    @Override
    protected AircraftModel String2Data(String sData){
        return DbConverters.toAircraftModel(sData);
    }

    @Override
    protected String Data2String(AircraftModel data){
        return DbConverters.fromAircraftModel(data);
    }

    @Override
    protected PreparedDataFromAPI prepareDataForUpdateFromAPI(Context context, dbAircraftModel existingDbItem, SyncAPIHandler.APISyncableItem cloudItem)
    {
        // The cloud item's data string is parsed as it stands, and existingDbItem is not consulted
        // at all.
        AircraftModel localData = String2Data(cloudItem.data);
        PreparedDataFromAPI preparedData = new PreparedDataFromAPI(localData, false);
        return preparedData;
    }


    /**
     * Left empty, so the cloud data is not merged with the existing row here.
     */
    @Override
    protected void mergeDataForUpdateFromAPI(Context context, dbAircraftModel existingDbItem, PreparedDataFromAPI preparedData){
    }


    @Override
    protected dbAircraftModel getSimilarByData(SyncAPIHandler.APISyncableItem apiItem, List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> syncingItems) {
        // Matching uses only the parsed model's name, through getFirstByName, and syncingItems is
        // ignored.
        String name = String2Data(apiItem.data).getName();
        return getFirstByName(name);
    }


    @Override
    protected AircraftModel prepareDataForPushToAPI(Context context, AircraftModel data) {
        // The AircraftModel object itself is the "data" to be pushed.
        return data;
    }

    @Override
    protected void handleInsertedItem(dbAircraftModel dbItem) {
    }

    @Override
    protected dbAircraftModel getNewDbItem(Context context, AircraftModel aircraftModel) {
        dbAircraftModel dbItem = new dbAircraftModel(context, aircraftModel);
        return dbItem;
    }

}
