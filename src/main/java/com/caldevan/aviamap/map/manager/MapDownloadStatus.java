/*
 * Holds a single process-wide record of map-download state: an error flag, an auto-restart counter
 * and which result message to show. This record is stored in settings/mapDownloadStatus.json and
 * loaded lazily on the first getInstance. One static ReadWriteActionLock guards both the instance
 * reference and the fields. Every mutator changes fields inside a write action and then rewrites
 * the JSON file, while getters read under a read action.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

public class MapDownloadStatus
{
    public static MapDownloadStatus getInstance(Context context)
    {
        // The fast path reads under the read lock. The write-locked block then checks again so
        // that only one thread loads the file.
        MapDownloadStatus status = rwl.readAction(() -> instance);
        if (status != null)
            return status;

        return rwl.writeAction(() ->
        {
            if (instance == null)
            {
                // When the JSON load yields null, a default instance with no error, a zero counter
                // and message None is used instead.
                instance = oT.Json.fromJsonFile(context, "settings/mapDownloadStatus.json", MapDownloadStatus.class);
                if (instance == null)
                    instance = new MapDownloadStatus();
            }
            return instance;
        });
    }

    /**
     * Every caller invokes this from inside a writeAction, so the same thread takes a read action
     * while it holds the write action.
     */
    private void safe(Context context)
    {
        rwl.readAction(() ->
        {
            oT.Json.toJsonFile(context, "settings/mapDownloadStatus.json", this);
        });
    }

    public enum Message2DisplayType
    {
        None,
        Success,
        Failure,
    }

    public void reset(Context context)
    {
        rwl.writeAction(() ->
        {
            error = false;
            // Clears the error and the restart count but leaves message2Display unchanged.
            autoRestartedCounter = 0;
            safe(context);
        });
    }

    public void setError(Context context)
    {
        rwl.writeAction(() ->
        {
            error = true;
            safe(context);
        });
    }

    public void increaseAutoRestartCounter(Context context)
    {
        rwl.writeAction(() ->
        {
            // Clearing the error here lets the retry started afterwards begin with a clean flag,
            // while the counter keeps the number of restarts.
            autoRestartedCounter += 1;
            error = false;
            safe(context);
        });
    }

    public boolean hasError()
    {
        return rwl.readAction(() -> error);
    }

    public int getAutoRestartedCounter()
    {
        return rwl.readAction(() -> autoRestartedCounter);
    }

    public Message2DisplayType getMessage2Display()
    {
        return rwl.readAction(() -> message2Display);
    }

    public void setMessage2Display(Context ctx, Message2DisplayType type)
    {
        rwl.writeAction(() ->
        {
            message2Display = type;
            safe(ctx);
        });
    }


    private static MapDownloadStatus instance;
    private static final ReadWriteActionLock rwl = new ReadWriteActionLock();

    private boolean               error;
    private int                   autoRestartedCounter;
    private Message2DisplayType message2Display;

    private MapDownloadStatus()
    {
        error = false;
        autoRestartedCounter = 0;
        message2Display = Message2DisplayType.None;
    }
}
