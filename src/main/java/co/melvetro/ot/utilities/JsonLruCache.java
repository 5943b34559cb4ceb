/*
 * Provides a two-level cache: an in-memory ContextAwareLru in front of a DiskLruCache kept under
 * the app's files directory. A lookup falls through memory, then disk, then the subclass's create,
 * and a created value is written back to disk. Each entry's data is stored under the key's
 * hashCode string, with a sidecar JSON file of the key itself in the keys folder so getKeys can
 * rebuild the key list. Every public disk method first calls ensureOpenDiskCache, then reads under
 * the ReadWriteActionLock's read action or mutates under its write action.
 */
package co.melvetro.ot.utilities;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import com.jakewharton.disklrucache.DiskLruCache;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public abstract class JsonLruCache<TKey, TData>
{
    /**
     * Subfolders appended to path: key sidecar files go in keys/, DiskLruCache files in data/.
     */
    private final static String KEYS_PATH = "keys/";
    private final static String DATA_PATH = "data/";

    private final String path;
    private final long maxDiskSize;
    /**
     * Memory layer: its create delegates to getFromDisk and its sizeOf to sizeOfCachedItem, so
     * maxMemorySize is measured in the subclass's size units.
     */
    private final ContextAwareLru<TKey, TData> lruMemory;
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();
    /**
     * Null until ensureOpenDiskCache succeeds and set back to null by evictAll, so every disk
     * action checks it inside the lock.
     */
    private DiskLruCache diskLruCache = null;

    public JsonLruCache(String cachePath, long maxDiskSize, int maxMemorySize)
    {

        this.path = cachePath;
        this.maxDiskSize = maxDiskSize;

        lruMemory = new ContextAwareLru<TKey, TData>(maxMemorySize)
        {

            @Override
            protected TData create(Context context, TKey key)
            {
                return getFromDisk(context, key);
            }

            @Override
            protected int sizeOf(TKey key, TData value)
            {
                return JsonLruCache.this.sizeOfCachedItem(key, value);
            }
        };
    }


    /**
     * Cheap read-locked check first; the write action re-checks because another thread may have
     * opened the cache between the two locks.
     */
    private void ensureOpenDiskCache(final Context context)
    {
        if (rwl.readAction(()->
        {
            return diskLruCache != null;
        }))
            return;

        rwl.writeAction(()->
        {
            if (diskLruCache != null)
                return;

            // Two attempts: after an IOException the whole cache folder is emptied, so the second
            // try starts from nothing; if both fail diskLruCache stays null and callers fall back
            // to create or empty results.
            for (int i = 0; i <= 1; i++)
            {
                try
                {
                    oT.IO.createDirectory(context, this.path);
                    oT.IO.createDirectory(context, this.path + JsonLruCache.KEYS_PATH);

                    File cacheFolder = new File(context.getFilesDir(), this.path + JsonLruCache.DATA_PATH);
                    // App version 0 and one value per entry; index 0 is the only stream read or
                    // written.
                    diskLruCache = DiskLruCache.open(cacheFolder, 0, 1, maxDiskSize);

                    //Reset the keys if the data cache is empty
                    if (diskLruCache.size() == 0)
                        oT.IO.emptyDirectory(context, this.path + JsonLruCache.KEYS_PATH);

                    return;
                }
                catch (IOException e)
                {
                    oT.Reporting.log(Log.ERROR, "Error on opening json lru cache. Deleting cache. Try: " + i);
                    oT.Reporting.recordException(e);
                    oT.IO.emptyDirectory(context, this.path);
                }
            }
            //TODO : what do we do here if we could not open the lru cache ?
        });
    }

    /**
     * Presence test that opens and closes a snapshot; any exception is recorded and reported as
     * not cached.
     */
    private boolean isCached(String cacheId)
    {
        try
        {
            DiskLruCache.Snapshot snapshot = diskLruCache.get(cacheId);
            if (snapshot != null)
            {
                snapshot.close();
                return true;
            }
        }
        catch (final Exception e)
        {
            oT.Reporting.recordException(e);
        }
        return false;
    }

    /**
     * Reads cached data from the given stream.
     */
    private TData readDataFromStream(InputStream inStream)
    {
        // Deserialization failures are recorded and yield null, which getFromDisk treats as a
        // miss.
        try
        {
            InputStreamReader dataAsStream = new InputStreamReader(inStream);
            return deserializeData(new BufferedReader(dataAsStream));
        }
        catch (final Exception e)
        {
            oT.Reporting.recordException(e);
        }
        return null;
    }

    private void writeDataToStream(OutputStream outStream, TData data)
    {
        // Exceptions are recorded and swallowed, so putToDisk still commits the editor afterwards.
        try
        {
            OutputStreamWriter dataAsStream = new OutputStreamWriter(outStream);
            serializeData(new BufferedWriter(dataAsStream), data);
        }
        catch (final Exception e)
        {
            oT.Reporting.recordException(e);
        }
    }

    /**
     * Builds a value when neither memory nor disk holds it; a null result is neither cached nor
     * written to disk.
     */
    protected abstract TData create(Context context, TKey key);


    protected abstract TData deserializeData(Reader reader) throws Exception;

    /**
     * Rebuilds a key from the JSON that putToDisk wrote with oT.getGson().
     */
    protected abstract TKey deserializeKey(Gson gson, String key);


    /**
     * Remove all the data that is cached.
     */
    public void evictAll(Context context)
    {
        // Memory goes first; the disk cache is then opened so delete also removes files left from
        // an earlier run.
        lruMemory.evictAll();
        ensureOpenDiskCache(context);
        rwl.writeAction(()->
        {
            if (diskLruCache != null)
            {
                try
                {
                    diskLruCache.delete();
                    // Clearing the field makes the next disk access reopen an empty cache through
                    // ensureOpenDiskCache.
                    diskLruCache = null;
                    oT.IO.emptyDirectory(context, this.path + JsonLruCache.KEYS_PATH);
                }
                catch (final Exception e)
                {
                    oT.Reporting.recordException(e);
                    //Nothing we can do ...
                }
            }
        });
    }

    public void evictAllFromMemory()
    {
        lruMemory.evictAll();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Closes the disk cache if it is still open when this object is collected.
        if (diskLruCache != null)
            diskLruCache.close();
    }

    public TData get(Context context, TKey key)
    {
        return lruMemory.get(context, key);
    }

    /**
     * A key whose hashCode is 42 maps to "42"; keys with equal hash codes share one disk entry and
     * one key file.
     */
    public String getCacheId(TKey key)
    {
        return String.valueOf(key.hashCode());
    }

    public TData getFromDisk(Context context, TKey key)
    {
        TData result;

        ensureOpenDiskCache(context);
        result = rwl.readAction(()->
        {
            if (diskLruCache != null)
                try
                {
                    // The snapshot is closed after its stream is fully deserialized.
                    DiskLruCache.Snapshot snapshot = diskLruCache.get(getCacheId(key));
                    if (snapshot != null)
                    {
                        TData data = readDataFromStream(snapshot.getInputStream(0));
                        snapshot.close();
                        return data;
                    }
                }
                catch (IOException e)
                {
                    oT.Reporting.log(Log.WARN, "Could not restore data from diskLruCache.");
                    oT.Reporting.recordException(e);
                }
            return null;
        });

        //If the disk cache failed, or did not have this file
        if (result == null)
        {
            // Reached when the disk cache is unavailable, has no entry, or holds unreadable data;
            // the created value is then written back through putToDisk.
            result = create(context, key);
            System.gc();
            putToDisk(context, key, result);
        }

        return result;

    }

    public List<TKey> getKeys(Context context)
    {
        ensureOpenDiskCache(context);
        // Builds the key list from the sidecar files and prunes each one whose data entry is gone
        // or whose contents are empty.
        return rwl.readAction(()->
        {
            List<TKey> result = new ArrayList<>();

            if (diskLruCache == null)
                return result;

            File filesDir = new File(context.getFilesDir(), this.path + JsonLruCache.KEYS_PATH);
            String[] fileNames = filesDir.list((dir, name)->
            {
                return name.endsWith(".json");
            });

            if (fileNames == null)
                return result;

            Gson gson = oT.getGson();

            for (String fileName : fileNames)
            {
                // Strips the 5-character ".json" suffix, e.g. "42.json" becomes the cache id "42".
                String keyIdStr = fileName.substring(0, fileName.length() - 5);
                TKey key = null;
                String keyData = oT.IO.readAllText(context, this.path + JsonLruCache.KEYS_PATH + fileName);
                // A key is kept only when its file is non-empty and the matching data entry still
                // exists; otherwise the key stays null and both files are cleaned up below.
                if (!keyData.isEmpty() && isCached(keyIdStr))
                    key = deserializeKey(gson, keyData);

                if (key != null)
                    result.add(key);
                else
                {
                    //Remove the stale key file and its cache entry
                    oT.IO.deleteFile(context, this.path + JsonLruCache.KEYS_PATH + fileName);
                    try
                    {
                        diskLruCache.remove(keyIdStr);
                    }
                    catch (IOException e)
                    {
                        oT.Reporting.recordException(e);
                    }
                }
            }

            return result;
        });
    }

    public int getMemoryCacheSize()
    {
        // LruCache.size returns the sum of sizeOfCachedItem over the entries, not the entry count.
        return lruMemory.size();
    }

    public boolean isCached(Context context, TKey key)
    {
        ensureOpenDiskCache(context);
        return rwl.readAction(()->
        {
            return isCached(getCacheId(key));
        });
    }

    public void putToDisk(Context context, TKey key, TData data)
    {
        // Null values are skipped, so a failed create leaves no disk entry.
        if (data == null)
            return;
        ensureOpenDiskCache(context);
        rwl.writeAction(()->
        {
            if (diskLruCache == null)
                return;

            try
            {
                String keyStrId = getCacheId(key);
                DiskLruCache.Editor editor = diskLruCache.edit(keyStrId);
                // DiskLruCache.edit returns null while the entry is already being edited, in which
                // case nothing is written.
                if (editor!=null)
                {
                    OutputStream outStream = editor.newOutputStream(0);
                    writeDataToStream(outStream, data);
                    editor.commit();
                    // The key file is written after the data commit; if DiskLruCache later evicts
                    // the data for size, getKeys removes the orphaned key file.
                    oT.IO.writeAllText(context, this.path + JsonLruCache.KEYS_PATH + keyStrId + ".json", oT.getGson().toJson(key));
                }
            }
            catch (IOException e)
            {
                oT.Reporting.log(Log.WARN, "Could not store data in diskLruCache.");
                oT.Reporting.recordException(e);
            }
        });
    }

    public void removeFromDisk(Context context, TKey key)
    {
        ensureOpenDiskCache(context);
        rwl.writeAction(()->
        {
            if (diskLruCache == null)
                return;

            try
            {
                String keyStrId = getCacheId(key);
                // Removing a missing entry is not an error; the key file is deleted either way.
                diskLruCache.remove(keyStrId);
                oT.IO.deleteFile(context, this.path + JsonLruCache.KEYS_PATH + keyStrId + ".json");
            }
            catch (final Exception e)
            {
                oT.Reporting.recordException(e);
                //Nothing we can do ...
            }
        });
    }

    protected abstract void serializeData(Writer writer, TData data) throws Exception;

    /**
     * Units must match the maxMemorySize given to the constructor, since the memory layer sums
     * these values against it.
     */
    protected abstract int sizeOfCachedItem(TKey key, TData value);
}
