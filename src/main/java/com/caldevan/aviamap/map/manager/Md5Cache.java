/*
 * Remembers MD5 hashes of downloaded map and terrain files, one map per kind keyed by id without
 * extension, and saves both to settings/md5Cache.json after each change. get hashes a file on a
 * cache miss and drops entries whose file has disappeared. put and remove write values supplied by
 * the caller, and all map access uses one static ReadWriteActionLock.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Data;

import java.io.File;
import java.util.HashMap;

/**
 * Caches md5 on hard drive and allows easy access
 */
public class Md5Cache {
    private static Md5Cache instance;
    private static final ReadWriteActionLock rwl = new ReadWriteActionLock();
    private final static String sFilePath = "settings/md5Cache.json";

    private final HashMap<String, String> mbtiles = new HashMap<>(), terrain = new HashMap<>();

    private Md5Cache(){
    }

    /**
     * Same lazy load as the settings: a plain read, then a recheck inside the write action,
     * falling back to an empty cache when loading yields null.
     */
    public static Md5Cache getInstance(Context context){
        Md5Cache value = rwl.readAction(()-> instance);
        if(value==null){
            value = rwl.writeAction(()->{
                if(instance==null){
                    instance = oT.Json.fromJsonFile(context, sFilePath, Md5Cache.class);
                    if(instance==null) instance = new Md5Cache();
                }
                return instance;
            });
        }
        return value;
    }

    private void safe(Context context) {
        rwl.readAction(()->{
            oT.Json.toJsonFile(context, sFilePath, this);
        });
    }

    private String getHashMapId(String id) {
        // Cuts at the last dot only: "a.b.mbtiles" becomes "a.b", and an id without a dot is kept
        // as it is.
        return id.contains(".")?id.substring(0, id.lastIndexOf(".")):id; //We remove any file extension for the id
    }

    /**********************************        mbtiles        **********************************/
    public String getMbtiles(Context context, String id){
        String hashmapId = getHashMapId(id);
        // The path uses the extension-free id plus .mbtiles, so ids given with or without the
        // extension reach the same file and the same entry.
        String sFilePath = Data.Directories.Maps(context, false) + hashmapId + ".mbtiles";
        return get(context, mbtiles, id, sFilePath);
    }

    public void putMbtiles(Context context, String id, String md5) {
        put(context, mbtiles, id, md5);
    }

    public void removeMbtiles(Context context, String id) {
        remove(context, mbtiles, id);
    }



    /***********************************        Terrain       **********************************/
    public String getTerrain(Context context, String id) {
        // Unlike mbtiles, the path here is built from the raw id, while the cache key still drops
        // any extension.
        String sFilePath = context.getFilesDir().getAbsolutePath()+"/"+TerrainModel.getFilePath(id, false);
        return get(context, terrain, id, sFilePath);
    }


    public void putTerrain(Context context, String id, String md5) {
        put(context, terrain, id, md5);
    }

    public void removeTerrain(Context context, String id) {
        remove(context, terrain, id);
    }

    /*********************************        General        *********************************/
    private String get(Context context, HashMap<String, String> hashmap, String id, String sFilePath) {
        String hashmapId = getHashMapId(id);

        File file = new File(sFilePath);
        boolean fileExists = file.exists();
        String value = rwl.readAction(()->hashmap.get(hashmapId));
        // No entry, or an empty entry whose file now exists, hashes the file and stores the
        // result. A non-empty entry whose file is gone is removed and "" returned. Any other entry
        // is returned unchanged.
        if (value == null || (value.isEmpty() && fileExists)) { //We don't have yet in cache or it is going from not downloaded to downloaded
            // The file is hashed before the write action starts, so the write lock is not held
            // while the file is read.
            String md5 = oT.IO.getMd5OfFile(file);
            return rwl.writeAction(() -> {
                hashmap.put(hashmapId, md5);
                safe(context);
                return md5;
            });
        }else if(!value.isEmpty() && !fileExists){
            remove(context, hashmap, id);
            return "";
        } else
            return value;
    }

    private void put(Context context, HashMap<String, String> hashmap, String id, String md5) {
        String hashmapId = getHashMapId(id);

        rwl.writeAction(()->{
            hashmap.put(hashmapId, md5);
            safe(context);
        });
    }

    private void remove(Context context, HashMap<String, String> hashmap, String id) {
        String hashmapId = getHashMapId(id);

        rwl.writeAction(()->{
            hashmap.remove(hashmapId);
            safe(context);
        });
    }
}
