/*
 * Keeps MD5 hashes of .mbtiles files in the maps directory, stored as JSON under settings and
 * loaded once through getInstance. get returns a cached hash, computes a missing one, or drops an
 * entry whose file is gone. Every change rewrites the whole JSON file under one static read-write
 * lock.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import com.caldevan.aviamap.util.Data;

import java.io.File;
import java.util.HashMap;

public class MbtilesMd5Cache {


    /**
     * Keyed by file name without its last extension; Gson writes this map as the whole saved
     * state.
     */
    private final HashMap<String,String> mbtiles = new HashMap<>();

    private static final ReadWriteActionLock rwl = new ReadWriteActionLock();

    /**
     * Cuts from the last dot onward, so "a.b.mbtiles" gives "a.b"; a name without a dot comes back
     * unchanged.
     */
    private String getHashMapId(String mbtilesPathSegment)
    {
        if (mbtilesPathSegment.contains("."))
            return mbtilesPathSegment.substring(0, mbtilesPathSegment.lastIndexOf("."));
        return mbtilesPathSegment;
    }

    public String get(Context context, String mbtilesPathSegment)
    {
        final String key = getHashMapId(mbtilesPathSegment);

        File mbtilesFile = new File(Data.Directories.Maps(context, false) + key + ".mbtiles");
        boolean mbtilesFileExits = mbtilesFile.exists();
        String result = rwl.readAction(()->mbtiles.get(key));
        // An empty cached value counts as no hash and is kept only while the file is missing;
        // otherwise the hash is computed.
        if (result != null && (!result.isEmpty() || !mbtilesFileExits))
        {
            // A stored hash whose file no longer exists is removed and saved, and an empty string
            // is returned.
            if (!result.isEmpty() && !mbtilesFileExits) {
                remove(context, mbtilesPathSegment);
                result = "";
            }
        }
        else  //If we didn't find it in the cache - calculate it.
            result = rwl.writeAction(()-> {
                String md5 = oT.IO.getMd5OfFile(mbtilesFile);
                mbtiles.put(key, md5);
                save(context);
                return md5;
            });
        return result;
    }

    public void put(Context ctxt, String mbtilesPathSegment, String md5)
    {
        String key = getHashMapId(mbtilesPathSegment);
        rwl.writeAction(()-> {
            mbtiles.put(key, md5);
            save(ctxt);
        });
    }

    public void remove(Context ctxt, String mbtilesPathSegment)
    {
        String key = getHashMapId(mbtilesPathSegment);
        rwl.writeAction(()-> {
            mbtiles.remove(key);
            save(ctxt);
        });
    }

    private static MbtilesMd5Cache instance = null;

    private void save(Context ctxt)
    {
        rwl.readAction(()-> {
            String json = oT.getGson().toJson(this);
            oT.IO.writeAllText(ctxt, "settings/mbtilesMd5Cache.json", json);
        });
    }

    public static MbtilesMd5Cache getInstance(Context ctxt)
    {
        if (instance == null)
            rwl.writeAction(()-> {
                // Checked again under the lock so that callers racing here load the JSON only
                // once; content that parses to null gives an empty cache.
                if (instance != null)
                    return;
                String all = oT.IO.readAllText(ctxt, "settings/mbtilesMd5Cache.json");
                instance = oT.getGson().fromJson(all, MbtilesMd5Cache.class);
                if (instance == null)
                    instance = new MbtilesMd5Cache();
            });
        return instance;
    }

}
