/*
 * Specializes LruCacheBase for values whose creation needs an Android Context: the public lookups
 * pass the context to the base class's internal methods, and createInternal hands it to the
 * subclass's create.
 */
package co.melvetro.ot.utilities.cache;

import android.content.Context;

public abstract class ContextAwareLru<TKey, TVal> extends LruCacheBase<TKey, TVal>
{


	public ContextAwareLru(int maxSize)
	{
		super(maxSize);
	}

	public TVal get(Context context, TKey key)
	{
		return getInternal(context, key, true);
	}

	public TVal getIfExistsOrAsync(Context context, TKey key, GetAsyncListener<TVal> callback)
	{
		return getIfExistsOrAsyncInternal(context, key, callback, false);
	}

	public void getAsync(Context context, TKey key, GetAsyncListener<TVal> callback)
	{
		getIfExistsOrAsyncInternal(context, key, callback, true);
	}

	protected abstract TVal create(Context context, TKey key);

	@Override
	TVal createInternal(Context context, TKey key)
	{
		return create(context, key);
	}

	/**
	 * Returns true for every input; subclasses may override it.
	 */
	public boolean canGet(Context context, TKey key)
	{
		return true;
	}
}
