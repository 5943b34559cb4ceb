package co.melvetro.aip.notam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.ThreadNotifier;
import co.melvetro.ot.threading.clsThreading;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-memory NOTAM list backed by notam/cache.json; every access to listNotams goes through rwl,
 * and unsavedChanges marks edits not yet written to disk.
 */
class NotamCache
{
    private static final long SAVE_DELAY = 5000;
    /**
     * History length in minutes passed to isValidByThreshold, 60*24 = 1440, so one day.
     */
    public long getCachedHistoryLength() { return CACHED_HISTORY_LENGTH; } private static final long CACHED_HISTORY_LENGTH = 60*24;
    private static final Date DATE_REQUIRING_CACHE_CLEARING = oT.DateTime.StringDateToDate("2020-02-15", new clsDateFormat("yyyy-MM-dd"));
    private List<Notam> listNotams;
    private final Handler delayedSaveHandler = new Handler(Looper.getMainLooper());
    private Runnable delayedSaveRunnable = null;
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();
    private final ThreadNotifier loadCacheNotifier = new ThreadNotifier();
    private final AtomicBoolean unsavedChanges = new AtomicBoolean(false);

    public NotamCache(Context context)
    {
        // Loading runs on another thread, and the constructor blocks only until that thread holds
        // the write lock, so later callers queue behind the load instead of seeing a null list.
        oT.Threading.executeInThread((BackgroundTask.Pure) () -> loadCache(context));
        // Returns once loadCache has signalled from inside its write action, not once the file is
        // read.
        loadCacheNotifier.waitForSignal();
    }

    public void loadCache(Context context) {
        // Runs under the write lock so no reader or writer touches listNotams before it is
        // assigned.
        rwl.writeAction((() -> {
            // Avoid keeping this thread hold
            this.loadCacheNotifier.sendSignal();

            //Verify UpdatedNOTAM history can be found
            final File f = new File(context.getFilesDir(), "notam");
            // A plain file named notam would block the directory, so it is deleted before mkdirs.
            if (!f.isDirectory())
            {
                if (f.exists()) f.delete();
                f.mkdirs();
            }

            this.listNotams = oT.Json.getListFromFile(context, "notam/cache.json", Notam.class);
        }));
    }

    /**
     * Drops both the file and the memory copy; the flag is reset so a pending delayed save does
     * not write anything back.
     */
    public void clearCache(Context context)
    {
        rwl.writeAction(() ->
        {
            oT.IO.deleteFile(context, "notam/cache.json");
            listNotams.clear();
            unsavedChanges.set(false);
        });
    }

    /**
     * Returns at once when nothing changed; otherwise the write runs on the FileIO executor, so
     * the caller does not wait for it.
     */
    public void saveCache(Context context) {

        if (!unsavedChanges.get()) return;

        oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, (BackgroundTask.Pure) () ->
        {
            rwl.writeAction(() ->
            {
                // Expired entries are dropped before writing, so the file only holds NOTAMs still
                // within the history length.
                cleanHistory();
                // An empty list deletes the file instead of writing an empty array.
                if (!listNotams.isEmpty())
                {
                    oT.Json.toJsonFile(context, "notam/cache.json", listNotams);
                } else
                {
                    oT.IO.deleteFile(context, "notam/cache.json");
                }

                unsavedChanges.set(false);
            });
        });
    }

    /**
     * Debounces saves: each call cancels the pending runnable and posts a new one on the main
     * looper, so a burst of updates ends in one save SAVE_DELAY (5000 ms) after the last call.
     */
    private void saveCacheDelayed(Context context) {

        if (!unsavedChanges.get()) return;

        rwl.writeAction(() ->
        {
            if (delayedSaveRunnable != null) {
                delayedSaveHandler.removeCallbacks(delayedSaveRunnable);
            }
            delayedSaveRunnable = () -> saveCache(context);
            delayedSaveHandler.postDelayed(delayedSaveRunnable, SAVE_DELAY);
        });
    }

    /**
     * Merges one provider response into the cache; interval is in minutes, and entries tied to the
     * same request are dropped once their latest request is more than 2 * interval old.
     */
    public void updateCache(Context context, List<Notam> newNotams, int interval) {
        if (newNotams.isEmpty()) return;
        rwl.writeAction(() ->
        {
            //Merge update and old rawText
            List<Notam> newNotamsCopy = new ArrayList<>(newNotams.size());
            newNotamsCopy.addAll(newNotams);

            int i, i2;
            boolean updateFound = false;
            // All entries of one response carry the same request, so the first element's latest
            // request stands for the whole batch.
            final NotamRequest newRequest = newNotamsCopy.get(0).getLatestRequest();

            // Update or remove old NOTAMs history with new response data
            // Lists are parsed backward because elements might be removed or changed within the loop
            for (i = listNotams.size() - 1; i >= 0; i--) {
                if (listNotams.get(i).ID != null) {
                    boolean bFound = false;
                    for (i2 = 0; i2 < newNotamsCopy.size(); i2++) {
                        if (listNotams.get(i).ID.equals(newNotamsCopy.get(i2).ID)) {
                            bFound = true;
                            // Verify new Updated NOTAM is still valid
                            if (newNotamsCopy.get(i2).isValidByThreshold(CACHED_HISTORY_LENGTH)) {
                                // If found in cache, append old Updated NOTAM history and metaData, and replace in cache
                                newNotamsCopy.get(i2).appendListOfRequests(listNotams.get(i).requests);
                                // Metadata is copied from the old entry, so local metadata
                                // survives a refresh.
                                newNotamsCopy.get(i2).metaData = new Notam.clsMetaData(listNotams.get(i).metaData);
                                listNotams.set(i, newNotamsCopy.get(i2));
                            } else {
                                // Old Updated NOTAMs might have expired ... let's remove them from the list
                                listNotams.remove(i);
                            }
                            // Remove it from the response list in either case since it has been addressed
                            newNotamsCopy.remove(i2);
                            break;
                        }
                    }
                    // Old Updated NOTAM was not found in the latest response data ... keep it unchanged
                    if (!bFound) {
                        // Skips updateFound, so an untouched entry does not by itself trigger a
                        // save.
                        continue;
                    }
                } else {
                    // Old Updated NOTAM is corrupt ... let's remove it from the list
                    listNotams.remove(i);
                }
                updateFound = true;
            }

            //or append new Updated NOTAMs found in the newNotamsCopy list
            for (i = 0; i < newNotamsCopy.size(); i++) {
                // Verify new Updated NOTAM is still valid
                if (newNotamsCopy.get(i).isValidByThreshold(CACHED_HISTORY_LENGTH)) {
                    listNotams.add(newNotamsCopy.get(i));
                    updateFound = true;
                }
            }

            // Remove older NOTAMs bound by the same request that were not part of this response
            for (i = listNotams.size() - 1; i >= 0; i--) {
                // A negative index means this entry was never returned for the same request, and
                // it is kept.
                int index = listNotams.get(i).getIndexOfSimilarRequest(newRequest);
                // Algo below only apply on Updated NOTAMs bound by the same request
                if (index >= 0) {
                    // Keep it if it was requested at the same time, or if its latest request is recent enough
                    if (index >= 0 && !listNotams.get(i).requests.get(index).isSameTime(newRequest) &&
                            oT.DateTime.getMinutesDiff(oT.DateTime.getUTCdatetimeAsDate(), listNotams.get(i).getLatestRequest().date) > 2 * interval) {
                        // Otherwise remove this Updated NOTAM from the list
                        listNotams.remove(i);
                        updateFound = true;
                    }
                }
            }

            if (updateFound) {
                // Something was updated ... save cache
                this.unsavedChanges.set(true);
                this.saveCacheDelayed(context);
            }
        });
    }

    /**
     * Called inside saveCache's write action, so rwl must allow the same thread to take the write
     * lock again.
     */
    private void cleanHistory() {
        rwl.writeAction(() ->
        {
            boolean bFound = false;
            for (int i = listNotams.size() - 1; i >= 0; i--) {
                if (!listNotams.get(i).isValidByThreshold(CACHED_HISTORY_LENGTH)) {
                    listNotams.remove(i);
                    bFound = true;
                }
            }
            if (bFound) {
                this.unsavedChanges.set(true);
            }
        });
    }

    /**
     * After IDs are rewritten, two entries may share an ID; the pass below keeps the one with the
     * lower index. It always marks changes and saves, even when no ID changed.
     */
    public void migrateIDs(Context context)
    {
        rwl.writeAction(() ->
        {
            boolean bFound = false;

            for (int i = this.listNotams.size() - 1; i >= 0; i--)
            {
                //Update all local IDs to the new format
                if (this.listNotams.get(i).migrateID())
                {
                    bFound = true;
                }
            }

            if (bFound)
            {
                //We might now have duplicates.
                //Let's use a very blunt approach
                for (int p = this.listNotams.size() - 1; p >= 1; p--)
                    for (int q = p - 1; q >= 0; q--)
                        if (this.listNotams.get(p).ID.equals(this.listNotams.get(q).ID))
                        {
                            //keep the first occurrence (lower index)
                            this.listNotams.remove(p);
                            //And break
                            break;
                        }
            }

            // Set unconditionally, so the save below always writes the file.
            this.unsavedChanges.set(true);
            saveCache(context);
        });
    }

    /**
     * Only the first entry with a matching ID is updated; an unknown ID changes nothing and does
     * not save.
     */
    public void updateNotamMetaData(Context context, Notam notam)
    {
        rwl.writeAction(() ->
        {
            for (int i = 0; i < listNotams.size(); i++) {
                if (this.listNotams.get(i).ID.equals(notam.ID)) {
                    this.listNotams.get(i).metaData = new Notam.clsMetaData(notam.metaData);
                    this.unsavedChanges.set(true);
                    saveCacheDelayed(context);
                    return;
                }
            }
        });
    }

    /**
     * Returns a new list, but the Notam objects in it are the cached instances.
     */
    public List<Notam> getNotamByICAOs(List<String> ICAOs){
        return rwl.readAction(() ->
        {
            final List<Notam> lstResults = new ArrayList<>();
            for (int j = 0; j < this.listNotams.size(); j++) {
                final Notam notam = this.listNotams.get(j);
                if (ICAOs.contains(notam.Location_ICAO))
                    lstResults.add(notam);
            }
            return lstResults;
        });
    }


    public List<Notam> getNotamByRequest(NotamRequest request)
    {
        return rwl.readAction(() ->
        {
            final List<Notam> lstResults = new ArrayList<>();
            for (int j = 0; j < this.listNotams.size(); j++) {
                final Notam notam = this.listNotams.get(j);
                if (notam.hasSimilarRequest(request))
                    lstResults.add(notam);
            }
            return lstResults;
        });
    }
}
