/*
 * A two-level cache of keyed values: an optional in-memory LRU in front of a DiskLruCache under
 * the app's files directory. A get tries memory first, memory misses load from disk, and disk
 * misses call create and write the result back. Disk entries are named by the key's hash, so each
 * key is also saved as JSON in a side folder for getKeys and removeIf. A ReadWriteActionLock
 * guards the disk cache, which ensureOpenDiskCache opens lazily before disk operations.
 */
package co.melvetro.ot.utilities.cache;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class KeyedLruCache<TKey, TData>
{

	/**
	 * Under path, keys/ holds one <cacheId>.json file per entry with the serialized key, and data/
	 * is the DiskLruCache directory.
	 */
	private static final String KEYS_PATH = "keys/";
	private static final String DATA_PATH = "data/";
	private final ReadWriteActionLock rwl = new ReadWriteActionLock();
	private final Class<TKey> keyClass;
	private final String path;
	private final long maxDiskSize;
	/**
	 * Null when maxMemoryItems <= 0; otherwise its misses load through getFromDisk and each item's
	 * weight comes from sizeOfCachedItem.
	 */
	private final ContextAwareLru<TKey, TData> lruMemory;
	/**
	 * Opened lazily and reset to null by evictAll, so the next disk operation reopens a fresh
	 * cache.
	 */
	private DiskLruCache diskLruCache = null;

	public KeyedLruCache(Class<TKey> keyClass, String path, long maxDiskSize, int maxMemoryItems)
	{
		this.keyClass = keyClass;
		// Normalizing the trailing slash makes joins like path + KEYS_PATH give "img/keys/" for
		// either "img" or "img/".
		this.path = path.endsWith("/") ? path : path + "/";
		if (maxDiskSize <= 0)
			throw new IllegalArgumentException("maxDiskSize <= 0");
		this.maxDiskSize = maxDiskSize;
		if (maxMemoryItems <= 0)
			lruMemory = null;
		else
			lruMemory = new ContextAwareLru<TKey, TData>(maxMemoryItems)
						{

							@Override
							protected int sizeOf(TKey key, TData value)
							{
								return KeyedLruCache.this.sizeOfCachedItem(key, value);
							}

							@Override
							protected TData create(Context context, TKey key)
							{
								return KeyedLruCache.this.getFromDisk(context, key);
							}
						};
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		if (diskLruCache != null)
			diskLruCache.close();
	}

	/**
	 * Double-checked open: a cheap read-locked test, then a re-test under the write lock so only
	 * one thread opens. Up to two attempts are made, and after a failure the whole cache folder is
	 * emptied before retrying; if both fail, diskLruCache stays null.
	 */
	private void ensureOpenDiskCache(Context context)
	{
		if (rwl.readAction(() -> diskLruCache != null))
			return;

		rwl.writeAction(() ->
		{

			if (diskLruCache == null)
				//noinspection ConstantConditions
				for (int i = 0; i <= 1; i++)
					try
					{
						oT.IO.createDirectory(context, path);
						oT.IO.createDirectory(context, path + KEYS_PATH);
						diskLruCache = DiskLruCache.open(new File(context.getFilesDir(), path + DATA_PATH), 0, 1, maxDiskSize);
						// An empty data cache has no entries that saved key files could refer to,
						// so the keys folder is cleared to keep the two in step.
						if (diskLruCache.size() == 0)
							oT.IO.emptyDirectory(context, path + KEYS_PATH);
						break;
					}
					catch (IOException ex)
					{
						oT.Logging.log(Log.ERROR, "Error on opening json lru cache. Deleting cache. Try: " + i);
						oT.Logging.recordException(ex);
						oT.IO.emptyDirectory(context, path);
					}
		});
	}

	protected abstract TData create(Context context, TKey key);

	protected abstract void serializeData(OutputStream stream, TData data) throws Exception;

	protected abstract TData deserializeData(InputStream reader) throws Exception;

	protected abstract int sizeOfCachedItem(TKey key, TData data);

	protected TKey deserializeKey(String json)
	{
		return oT.Json.fromJson(json, keyClass);
	}

	/**
	 * The decimal hash code names the disk entry and key file, e.g. hash -42 gives "-42"; keys
	 * with equal hash codes share one entry.
	 */
	public String getCacheId(TKey key)
	{
		return String.valueOf(key.hashCode());
	}

	/**
	 * Drops any memory copy first so the next get reloads the new value from disk; null data is
	 * ignored.
	 */
	public void putToDisk(Context context, TKey key, TData data)
	{
		if (data == null)
			return;
		if (lruMemory != null)
			lruMemory.remove(key);
		putToDiskInternal(context, key, data);
	}

	private void putToDiskInternal(Context context, TKey key, TData data)
	{
		if (data == null)
			return;

		ensureOpenDiskCache(context);
		rwl.writeAction(() ->
		{

			if (diskLruCache != null)
				try
				{
					String cacheId = getCacheId(key);
					// DiskLruCache returns null from edit while another edit of the same entry is
					// open, and the write is then skipped. The key file is written only after the
					// data commit.
					DiskLruCache.Editor editor = diskLruCache.edit(cacheId);
					if (editor != null)
					{
						writeDataToStream(editor.newOutputStream(0), data);
						editor.commit();
						oT.Json.toJsonFile(context, path + KEYS_PATH + cacheId + ".json", key);
					}
				}
				catch (IOException e)
				{
					oT.Logging.log(Log.WARN, "Could not store data in diskLruCache.");
					oT.Logging.recordException(e);
				}
		});
	}

	public TData get(Context context, TKey key)
	{
		return lruMemory != null
			   ?
			   lruMemory.get(context, key)
			   :
			   getFromDisk(context, key);
	}

	/**
	 * Reads under the read lock; a missing entry or a failed read (readDataFromStream yields null)
	 * counts as a miss, so create is called and a non-null result is stored.
	 */
	public TData getFromDisk(Context context, TKey key)
	{
		ensureOpenDiskCache(context);
		TData data = rwl.readAction(() ->
		{

			if (diskLruCache != null)
				try
				{
					//noinspection ConstantConditions
					DiskLruCache.Snapshot snapshot = diskLruCache.get(getCacheId(key));

					if (snapshot != null)
					{
						TData item = readDataFromStream(snapshot.getInputStream(0));
						snapshot.close();
						return item;
					}
				}
				catch (IOException e)
				{
					oT.Logging.log(Log.WARN, "Could not restore data from diskLruCache.");
					oT.Logging.recordException(e);
				}
			return null;
		});
		if (data == null)
		{
			data = create(context, key);
			putToDiskInternal(context, key, data);
		}

		return data;
	}

	/**
	 * Removes the key from memory, the disk entry and its key file together under the write lock;
	 * failures are only recorded.
	 */
	public void remove(Context context, TKey key)
	{
		ensureOpenDiskCache(context);

		rwl.writeAction(() ->
		{

			if (lruMemory != null)
				lruMemory.remove(key);
			if (diskLruCache == null)
				return;
			try
			{
				String cacheId = getCacheId(key);
				diskLruCache.remove(cacheId);
				oT.IO.deleteFile(context, path + KEYS_PATH + cacheId + ".json");
			}
			catch (Exception e)
			{
				oT.Logging.recordException(e);
			}
		});
	}

	/**
	 * Walks every saved key file, decodes the key and calls remove for each one the condition
	 * accepts. When the disk cache was not open yet, the memory layer is cleared first.
	 */
	public void removeIf(Context context, RemoveIfCondition<TKey> condition)
	{
		rwl.writeAction(() ->
		{

			if (diskLruCache == null)
			{
				if (lruMemory != null)
					lruMemory.evictAll();
			}

			ensureOpenDiskCache(context);

			File f = new File(context.getFilesDir(), path + KEYS_PATH);
			String[] files = f.list((dir, name) -> name.endsWith(".json"));

			if (files != null)
				for (String fileName : files)
				{
					TKey key = deserializeKey(oT.IO.readAllText(context, path + KEYS_PATH + fileName));
					if (key != null && condition.shouldBeRemoved(key))
						remove(context, key);
				}
		});
	}

	public void evictAllFromMemory()
	{
		if (lruMemory != null)
			lruMemory.evictAll();
	}

	/**
	 * DiskLruCache.delete closes the cache and deletes its directory, so the field is nulled and
	 * the key files are emptied; the next disk call reopens an empty cache.
	 */
	public void evictAll(Context context)
	{
		evictAllFromMemory();
		ensureOpenDiskCache(context);
		rwl.writeAction(() ->
		{

			if (diskLruCache != null)
				try
				{
					diskLruCache.delete();
					diskLruCache = null;
					oT.IO.emptyDirectory(context, path + KEYS_PATH);
				}
				catch (Exception e)
				{
					oT.Logging.recordException(e);
				}
		});
	}

	/**
	 * Also prunes orphans: a key file that is empty, whose entry is no longer cached, or whose key
	 * fails to decode is deleted along with any disk entry of that id.
	 */
	public List<TKey> getKeys(Context context)
	{
		ensureOpenDiskCache(context);

		return rwl.readAction(() ->
		{

			List<TKey> res = new ArrayList<>();
			if (diskLruCache != null)
			{
				File f = new File(context.getFilesDir(), path + KEYS_PATH);
				String[] files = f.list((dir, name) -> name.endsWith(".json"));
				if (files != null)
					for (String fileName : files)
					{
						// Strips the 5-character ".json" suffix, so "-42.json" gives cacheId
						// "-42".
						String cacheIs = fileName.substring(0, fileName.length() - 5);
						String json = oT.IO.readAllText(context, path + KEYS_PATH + fileName);
						TKey key = !json.isEmpty() && isCached(cacheIs)
								   ?
								   deserializeKey(json)
								   : null;
						if (key != null)
							res.add(key);
						else
						{
							oT.IO.deleteFile(context, path + KEYS_PATH + fileName);
							try
							{
								diskLruCache.remove(cacheIs);
							}
							catch (IOException e)
							{
								oT.Logging.recordException(e);
							}
						}
					}
			}
			return res;
		});
	}

	public int getMemoryCacheSize()
	{
		if (lruMemory != null)
			return lruMemory.size();
		return 0;
	}

	public long getDiskCacheSize(Context context)
	{
		ensureOpenDiskCache(context);
		return rwl.readAction(() -> diskLruCache.size());
	}

	public boolean isCached(Context context, TKey key)
	{
		ensureOpenDiskCache(context);
		return rwl.readAction(() -> isCached(getCacheId(key)));
	}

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
		catch (Exception e)
		{
			// Probably something went wrong with this cached item so treat it as a non-cached element
			oT.Logging.recordException(e);
		}
		return false;
	}

	/**
	 * Serialization errors are recorded, not thrown, and the stream is closed either way, so
	 * putToDiskInternal still commits the edit.
	 */
	private void writeDataToStream(OutputStream stream, TData data)
	{
		try
		{
			serializeData(stream, data);
		}
		catch (Exception e)
		{
			oT.Logging.recordException(e);
		}
		finally
		{
			oT.IO.safeClose(stream);
		}
	}

	/**
	 * Returns null on any failure, which getFromDisk treats like a missing entry.
	 */
	private TData readDataFromStream(InputStream reader)
	{
		try
		{
			return deserializeData(reader);
		}
		catch (Exception e)
		{
			oT.Logging.recordException(e);
		}
		finally
		{
			oT.IO.safeClose(reader);
		}
		return null;
	}

	public interface RemoveIfCondition<TKey>
	{
		boolean shouldBeRemoved(TKey key);
	}
}
