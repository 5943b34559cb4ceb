/*
 * An in-memory LRU cache over LruCacheBase that needs no Context: lookups pass null as the
 * context, and createInternal ignores it and calls create(key).
 */
package co.melvetro.ot.utilities.cache;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;

public class LruCache<TKey, TVal> extends LruCacheBase<TKey, TVal>
{


	public LruCache(int maxSize)
	{
		super(maxSize);
	}

	public TVal get(TKey key)
	{
		return getInternal(null, key, true);
	}

	public TVal getIfExistsOrAsync(TKey key, GetAsyncListener<TVal> callback)
	{
		return getIfExistsOrAsyncInternal(null, key, callback, false);
	}

	public void getAsync(TKey key, GetAsyncListener<TVal> callback)
	{
		getIfExistsOrAsyncInternal(null, key, callback, true);
	}

	/**
	 * The default returns null for every key; subclasses override it to compute values on a miss.
	 */
	protected TVal create(TKey key)
	{
		return null;
	}

	@Override
	TVal createInternal(Context ignored, TKey key)
	{
		return create(key);
	}

	public void printDebugCounts(String tag)
	{
		oT.Logging.log(Log.INFO, tag + " " + oT.Conversion.formatDataSizeBytes(size()) + ": Misses = " + missCount() + ", evictions = " + evictionCount() + ", creates = " + createCount());
	}
}
