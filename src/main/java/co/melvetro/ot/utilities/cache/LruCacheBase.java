package co.melvetro.ot.utilities.cache;

import android.content.Context;
import android.util.Pair;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.TaskExecutor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base for a size-bounded cache: when the summed sizeOf of all entries exceeds maxSize, the
 * entries with the oldest lastAccess are evicted first. All map, size and counter access goes
 * through rwl.
 */
public abstract class LruCacheBase<TKey,TVal> {
    private final HashMap<TKey, CacheEntry<TVal>> map = new HashMap<>();
    /**
     * Keys whose asynchronous creation is queued or running. Created lazily on the first
     * asynchronous miss, so it stays null until then.
     */
    private HashSet<TKey> asyncWorking =null;
    private TaskExecutor asyncWorker =null;

    /**
     * Sum of sizeOf over all entries. With the default sizeOf of 1 this is the entry count.
     */
    private int size;
    private int maxSize;

    private int putCount;
    private int createCount;
    private int evictionCount;
    private int missCount;
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();

    /**
     * A maxSize of zero or below is rejected here. trimToSize with such a value would evict every
     * entry.
     */
    public LruCacheBase(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
    }

    /**
     * Sets the size of the cache.
     *
     * @param maxSize The new maximum size.
     */
    public void resize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        // The new limit is stored and applied under one write lock, so no insert can run against a
        // half-applied resize.
        rwl.writeAction(()->{
            this.maxSize = maxSize;
            trimToSize(maxSize);
        });

    }
    /**
     * Returns true if there is value corresponding to {@code key}.
     */
    public boolean containsKey(TKey key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        return rwl.readAction(()->map.containsKey(key));
    }
    /**
     * Clears the pending asynchronous creation tasks.
     */
    public void clearAsyncTasks(boolean cancelRunningTasks) {
        // The tasks are cleared outside the write lock, so a running task can still take it.
        TaskExecutor worker = rwl.readAction(()-> asyncWorker);
        if(worker!=null){
            worker.clearPendingTasks(cancelRunningTasks);
        }
        rwl.writeAction(()->{
            if(asyncWorking !=null) {
                asyncWorking.clear();
            }
        });
    }
    public boolean hasAsyncTasks() {
        return rwl.readAction(()-> asyncWorking !=null && !asyncWorking.isEmpty());
    }

    /**
     * Returns the value for {@code key} if it exists, or null owherwise.
     */
    public TVal getIfExists(TKey key) { return getInternal(null,key,false); }

    /**
     * On a hit this returns the value at once, and calls the listener only if notifyIfFound is
     * set. On a miss it queues at most one background creation per key and returns null. The
     * listener then gets the created value, which may be null.
     */
    final TVal getIfExistsOrAsyncInternal(Context context, TKey key, GetAsyncListener<TVal> listener, boolean notifyIfFound) {
        TVal data =getIfExists(key);
        if(data!=null){
            if(notifyIfFound && listener!=null) {
                listener.onResultAvailable(data);
            }
            return data;
        } else {
            BackgroundTask.For<TVal> task =
                new BackgroundTask.For<>() {
                    @Override
                    public void onTaskFinished(TVal data) {
                        if(listener!=null) listener.onResultAvailable(data);
                    }
                    @Override
                    public TVal doInBackground() {
                        // A get queued behind the pending creation of its key finds the value here.
                        TVal cached =getIfExists(key);
                        if(cached!=null) return cached;
                        // createInternal runs outside the lock, so a slow creation does not block
                        // readers.
                        TVal data =createInternal(context, key);
                        rwl.writeAction(()-> {
                            if(data!=null) {
                                ++createCount;
                                insertValue(key, data);
                            }
                            // The key leaves asyncWorking even when creation yields null, so
                            // later asynchronous gets for that key can queue a new creation.
                            asyncWorking.remove(key);
                        });
                        return data;
                    }
                };
            // The creation task is built before taking the lock. A duplicate miss is only submitted
            // with a listener, and the worker runs it after the pending creation, which it shares.
            rwl.writeAction(()->{
                ++missCount;
                if (asyncWorking ==null) {
                    asyncWorking =new HashSet<>();
                }
                if (asyncWorker ==null) {
                    asyncWorker =new TaskExecutor("LruCache Async Worker");
                }
                if(asyncWorking.add(key) || listener!=null) {
                    asyncWorker.executeTask(task);
                }
            });
            return null;
        }
    }
    public interface GetAsyncListener<TVal> { void onResultAvailable(TVal data); }

    /**
     * A read-lock lookup refreshes lastAccess on a hit. When createIfAbscent is set, a miss calls
     * createInternal without holding the lock. Two threads missing at once may both create, and
     * the later insert replaces the earlier one.
     */
    final TVal getInternal(Context context, TKey key, boolean createIfAbscent) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        // accessData updates lastAccess while only the read lock is held, so it synchronizes on
        // the entry itself.
        var v=rwl.readAction(()->
                oT.fieldOrNull(map.get(key), (CacheEntry::accessData)));
        if(v==null && createIfAbscent) {
            TVal data = createInternal(context,key);
            v = rwl.writeAction(()-> {
                // missCount only grows on misses that tried to create a value. getIfExists misses
                // with createIfAbscent false are not counted.
                ++missCount;
                if(data==null){
                    return null;
                } else {
                    ++createCount;
                    insertValue(key, data);
                    return data;
                }
            });
        }
        return v;
    }
    abstract TVal createInternal(Context context, TKey key);
    /**
     * Caches {@code value} for {@code key}.
     *
     * @return the previous value mapped by {@code key}.
     */
    final public TVal put(TKey key, TVal value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        return rwl.writeAction(()->{
            ++putCount;
            return insertValue(key,value);
        });
    }
    /**
     * Must be called while holding the write lock. The old entry's size is taken off before the
     * new one is added. Trimming then runs in the same lock; this works only if the write lock is
     * reentrant.
     */
    private TVal insertValue(TKey key, TVal value){
        CacheEntry<TVal> previous = map.put(key, new CacheEntry<>(value));
        if (previous != null) {
            size -= sizeOf(key, previous.data);
            entryRemoved(false, key, previous.data, value);
        }
        size += sizeOf(key, value);
        // The entry just inserted has the newest lastAccess, so it is evicted last. It can still
        // be evicted if its own size exceeds maxSize.
        trimToSize(maxSize);
        return oT.fieldOrNull(previous, (p)->p.data);
    }

    /**
     * Remove the least recently accessed entries until the total of remaining entries is at or
     * below the requested size.
     *
     * @param maxSize the maximum size of the cache before returning. May be -1
     *                to evict even 0-sized elements.
     */
    public void trimToSize(int maxSize) {
        // The size check is a separate read action, so the size can change before the write lock
        // is taken. The loop re-checks against the live size.
        if(maxSize <=0 || maxSize <(int)rwl.readAction(()-> size)){
            rwl.writeAction(()-> {
                // The entries are sorted into a list first, so removing them from the map while
                // iterating does not invalidate the iteration. The sort costs O(n log n) on each
                // trim.
                for (Map.Entry<TKey, CacheEntry<TVal>> toEvict : map.entrySet().stream().
                        sorted(Comparator.comparingLong((Map.Entry<TKey, CacheEntry<TVal>> e) -> e.getValue().lastAccess)).
                        collect(Collectors.toList())) {
                    if (maxSize >= size) {
                        return;
                    }
                    map.remove(toEvict.getKey());
                    ++evictionCount;
                    size -= sizeOf(toEvict.getKey(), toEvict.getValue().data);
                    entryRemoved(true, toEvict.getKey(), toEvict.getValue().data, null);
                }
                // A negative size, or a nonzero size with an empty map, means sizeOf returned
                // different values for the same entry at insert and at removal.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                }
            });
        }
    }
    /**
     * Clears the cache, calling entryRemoved on each removed entry.
     */
    public void evictAll() {
        trimToSize(-1);
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the previous value mapped by {@code key}.
     */
    final public TVal remove(TKey key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        return rwl.writeAction(()->{
            CacheEntry<TVal> entry= map.remove(key);
            if (entry != null) {
                size -= sizeOf(key, entry.data);
                entryRemoved(false, key, entry.data, null);
            }
            return oT.fieldOrNull(entry, (e)->e.data);
        });
    }

    /**
     * Called for entries that have been evicted or removed. This method is
     * invoked when a value is evicted to make space, removed by a call to
     * {@link #remove}, or replaced by a call to {@link #put}. The default
     * implementation does nothing.
     *
     * @param evicted  true if the entry is being removed to make space, false
     *                 if the removal was caused by a {@link #put} or {@link #remove}.
     * @param newValue the new value for {@code key}, if it exists. If non-null,
     *                 this removal was caused by a {@link #put}. Otherwise it was caused by
     *                 an eviction or a {@link #remove}.
     */
    protected void entryRemoved(boolean evicted, TKey key, TVal oldValue, TVal newValue) {}

    /**
     * Returns the size in total item of the entry for {@code key} and {@code value}.
     */
    protected int sizeOf(TKey key, TVal value) {
        // Every entry counts as 1 by default, so maxSize is an entry count. Override this for
        // weighted sizes, which must stay constant for each entry.
        return 1;
    }
    /**
     * For caches that do not override {@link #sizeOf}, this returns the number
     * of entries in the cache. For all other caches, this returns the sum of
     * the sizes of the entries in this cache.
     */
    final public int size() {
        return (int) rwl.readAction(()-> size);
    }

    /**
     * For caches that do not override {@link #sizeOf}, this returns the maximum
     * number of entries in the cache. For all other caches, this returns the
     * maximum sum of the sizes of the entries in this cache.
     */
    final public int maxSize() {
        return (int) rwl.readAction(()-> maxSize);
    }

    /**
     * Returns the number of lookups that did not find a cached value and tried to create one.
     */
    final public int missCount() {
        return (int) rwl.readAction(()-> missCount);
    }

    /**
     * Returns the number of times {@link #createInternal} returned a value.
     */
    final public int createCount() {
        return (int) rwl.readAction(()-> createCount);
    }

    /**
     * Returns the number of times {@link #put} was called.
     */
    final public int putCount() {
        return (int) rwl.readAction(()-> putCount);
    }

    /**
     * Returns the number of values that have been evicted.
     */
    final public int evictionCount() {
        return (int) rwl.readAction(()-> evictionCount);
    }
    /**
     * Returns a copy of the current contents of the cache, ordered from least
     * recently accessed to most recently accessed.
     */
    final public List<Pair<TKey, TVal>> snapshot() {
        return rwl.readAction(()->map.entrySet().stream().
                sorted(Comparator.comparingLong((Map.Entry<TKey, CacheEntry<TVal>> e) -> e.getValue().lastAccess)).
                map((e)-> new Pair<>(e.getKey(), e.getValue().data)).collect(Collectors.toList()));
    }

    @Override public final String toString() {
        return rwl.readAction(()-> String.format(Locale.US, "LruCache[maxSize=%d,size=%d,misses=%d,creates=%d,evictions=%d]",
                maxSize, size,missCount,createCount,evictionCount));
    }
    private static class CacheEntry<TVal> {
        private final TVal data;
        /**
         * lastAccess is in wall-clock milliseconds. Entries touched within the same millisecond
         * tie, and their eviction order then follows the order the map was streamed in.
         */
        private long lastAccess;
        public CacheEntry(TVal data) {
            this.data=data;
            lastAccess=System.currentTimeMillis();
        }
        public TVal accessData(){
            synchronized (this) {
                lastAccess = System.currentTimeMillis();
            }
            return data;
        }
    }
}
