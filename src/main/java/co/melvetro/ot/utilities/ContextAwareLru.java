/*
 * Extends Android's LruCache with a get overload that, on a miss, builds the value from a Context
 * and stores it only when non-null.
 */
package co.melvetro.ot.utilities;

import android.content.Context;
import android.util.LruCache;

/**
 * LruCache whose missing entries are created with the help of a Context.
 */
public abstract class ContextAwareLru<K, V> extends LruCache<K, V>
{
    public ContextAwareLru(int maxSize)
    {
        super(maxSize);
    }

    protected abstract V create(Context context, K key);

    public boolean canGet(Context context, K key)
    {
        return true;
    }

    public V get(Context context, K key)
    {
        V value = get(key);
        if (value == null)
        {
            // A null result is returned but never cached, so the next lookup for this key calls
            // create again.
            value = create(context, key);
            if (value != null)
                put(key, value);
        }
        return value;
    }
}
