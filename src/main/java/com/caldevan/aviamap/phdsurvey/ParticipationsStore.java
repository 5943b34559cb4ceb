/*
 * Stores survey participations as one JSON file per participation, named by its id, under
 * phd/participations/. Items are served through a 200-entry in-memory LRU cache that reads the
 * file on a miss. A static read-write lock guards the singleton, the sorted id array and the
 * folder: put and reset change files and ids, while reads fetch items by index or id. preload
 * visits every id once on a background thread to warm the cache and each item's own data, and
 * reports back on the UI thread.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;

import co.melvetro.api.phdsurvey.SurveyParticipation;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.clsThreading;
import co.melvetro.ot.utilities.cache.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ParticipationsStore
{
    private static final ReadWriteActionLock rwl = new ReadWriteActionLock();
    private static ParticipationsStore instance;
    private final File folder;
    /**
     * On a miss the item is read from "<id>.json"; a missing or unreadable file yields null.
     */
    private final LruCache<Long , SurveyAnalysisItem> lruCache = new LruCache<Long , SurveyAnalysisItem>(200) {
        @Override
        protected SurveyAnalysisItem create(Long id) {
            return rwl.readAction(() -> {
                try {
                    return oT.Json.fromJsonFile(new File(folder, id + ".json"), SurveyAnalysisItem.class);
                } catch (Exception e) {
                    return null;
                }
            });
        }
    };
    private long[] ids;
    private volatile boolean isPreloaded = false;

    //region Common Functions
    public static ParticipationsStore getInstance(Context context) {
        // Fast path under the read lock; the write-lock path checks again, so only one store is
        // created.
        ParticipationsStore i = rwl.readAction(() -> instance);
        if (i != null) return i;

        return rwl.writeAction(() -> {
            if (instance == null) instance = new ParticipationsStore(context);
            return instance;
        });
    }
    private ParticipationsStore(Context context) {
        // The folder is listed at creation, so ids include files left from earlier runs.
        folder = new File(context.getFilesDir(), oT.IO.getDirectoryPathString("phd/participations/"));
        oT.IO.createDirectory(folder);
        updateList();
    }
    //endregion

    // ----------------- Preloading and UI thread -----------------
    // preload() reads all items from disk in a background thread and reports start and end to the listener
    public interface PreLoadListener {
        void started();
        void finished();
    }
    public void preload(Context context, PreLoadListener listener)
    {
        // Once a full preload has finished, this returns without calling either listener method.
        if (isPreloaded) return;
        listener.started();
        oT.Threading.executeOnExecutor(clsThreading.TaskType.Misc, (BackgroundTask.Pure) () -> {
            rwl.readAction(() -> {
                // After reset there is nothing to load, so finished() is reported at once.
                if (ids == null) {
                    oT.Threading.runOnUiThread(listener::finished);
                    return;
                }
                for (long id : ids) {
                    SurveyAnalysisItem item = lruCache.get(id);
                    if (item!=null) item.preload(context);
                }
                // Set only after every id has been visited; the early return for null ids leaves
                // it false, so a later preload can still run.
                isPreloaded = true;
                oT.Threading.runOnUiThread(listener::finished);
            });
        });
    }
    // ----------------- reading storage -----------------

    private void updateList() {
        rwl.writeAction( ()-> {
            // File names become ids sorted largest first: 12.json, 3.json and 40.json give [40,
            // 12, 3], so index 0 holds the highest id.
            ids = Arrays.stream(folder.listFiles()).map(this::getIdFromFile).sorted((a,b)->Long.compare(b,a)).mapToLong(l->l).toArray();
        });
    }
    public void reset() {
        rwl.writeAction( ()-> {
            oT.IO.emptyDirectory(folder);
            // ids becomes null rather than empty; getCount, getIds and getByIndex all treat null
            // as no items.
            ids = null;
        });
    }
    public int getCount() {
        return rwl.readAction( ()-> {
            return ids==null?0:ids.length;
        });
    }
    public long[] getIds() {
        return rwl.readAction( ()-> {
            return ids==null?new long[0]:ids;
        });
    }
    private long getIdFromFile(File f) {
        // Keeps only the text before the first dot, so "17.json" gives 17.
        return oT.cLong(f.getName().split("\\.")[0]);
    }

    public void put(SurveyParticipation participation) {
        rwl.writeAction( ()-> {
            oT.Json.toJsonFile( new File(folder, participation.id + ".json"), participation);
            // The id list is rebuilt after each write, so the new participation takes its sorted
            // place.
            updateList();
        });
    }
    public SurveyAnalysisItem getByIndex(int index) {
        return rwl.readAction( ()-> {
            // An index out of range, or any index after reset, yields null instead of throwing.
            if (ids==null || index<0 || index>=ids.length) return null;
            return lruCache.get(ids[index]);
        });
    }
    public SurveyAnalysisItem getById(long id) {
        return lruCache.get(id);
    }
    public Collection<SurveyAnalysisItem> getAll() {
        return rwl.readAction( () -> {
            // Loads each item through the cache in descending id order; an id whose file cannot be
            // read adds a null entry.
            long[] allids = getIds();
            Collection<SurveyAnalysisItem> a = new ArrayList<>(allids.length);
            for(long id : allids) a.add(lruCache.get(id));
            return a;
        });
    }
}
