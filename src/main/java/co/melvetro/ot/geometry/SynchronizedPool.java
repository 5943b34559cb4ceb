/*
 * Object pool on top of androidx Pools.SimplePool whose acquire and all release overloads run
 * inside a synchronized block on one shared lock. An empty pool is never an error, because
 * acquireUnsafe falls back to the Instantiator. The lock is public so callers can hold it across
 * several acquireUnsafe calls, and the multi-argument release overloads return several instances
 * under a single lock.
 */
package co.melvetro.ot.geometry;

import androidx.core.util.Pools;

public class SynchronizedPool<T> extends Pools.SimplePool<T> {
    /**
     * Public so callers can synchronize on it themselves when batching acquireUnsafe calls.
     */
    public final Object lock;
    private final Instantiator<T> instantiator;

    public SynchronizedPool(int maxPoolSize, Instantiator<T> instantiator) {
        super(maxPoolSize);
        this.lock = new Object();
        this.instantiator = instantiator;
    }


    @Override
    public T acquire() {
        synchronized (lock) {
            return acquireUnsafe();
        }
    }

    public T acquireUnsafe() {
        // No locking here, so it must only be called while holding lock; SimplePool.acquire
        // returns null when empty, which triggers a fresh instance from the instantiator.
        T instance = super.acquire();
        return instance == null ? instantiator.newInstance() : instance;
    }

    @Override
    public boolean release(T instance) {
        synchronized (lock) {
            // Returns false when the pool already holds maxPoolSize instances and this one is not
            // kept.
            return super.release(instance);
        }
    }

    public void release(T instance, T instance2) {
        // One lock acquisition for all instances; the base release results are ignored, so
        // instances arriving when the pool is full are simply not kept.
        synchronized (lock) {
            super.release(instance);
            super.release(instance2);
        }
    }

    public void release(T instance, T instance2, T instance3) {
        synchronized (lock) {
            super.release(instance);
            super.release(instance2);
            super.release(instance3);
        }
    }

    public void release(T instance, T instance2, T instance3, T instance4) {
        synchronized (lock) {
            super.release(instance);
            super.release(instance2);
            super.release(instance3);
            super.release(instance4);
        }
    }

    public void release(T instance, T instance2, T instance3, T instance4, T instance5) {
        synchronized (lock) {
            super.release(instance);
            super.release(instance2);
            super.release(instance3);
            super.release(instance4);
            super.release(instance5);
        }
    }

    /**
     * Supplies new objects when the pool has none to hand out.
     */
    public interface Instantiator<T> {
        T newInstance();
    }
}
