/*
 * Wraps the read and write locks in run-under-lock helpers. The blocking forms wait for the lock;
 * the try forms give up at once and return null or run an optional busy action. performLockAction
 * holds the lock, runs the action and unlocks in finally, so an action that throws still releases
 * it.
 */
package co.melvetro.ot.threading;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteActionLock extends ReentrantReadWriteLock {
    private final Object syncedReadLock = new Object();

    public static boolean belongsToRwl(Object obj) {
        // Checks only the lock's type, so a lock from any ReentrantReadWriteLock passes, not just
        // one from this instance.
        return obj instanceof ReadLock || obj instanceof WriteLock;
    }

    public interface ResultAction<T> {
        T run();
    }

    public static <T> T performLockAction(Lock rwl, ResultAction<T> action, boolean blocking) {
        if (!belongsToRwl(rwl))
            throw new IllegalArgumentException("Lock must belong to ReadWriteActionLock.");
        if (blocking)
            rwl.lock();
        // When blocking, the lock is already held and tryLock is skipped, so one lock is matched
        // by exactly one unlock.
        if (blocking || rwl.tryLock())
            try {
                return action.run();
            } finally {
                rwl.unlock();
            }
        // A busy lock and an action that returned null both yield null here.
        return null;
    }

    public static void performLockAction(Lock rwl, Runnable action, boolean blocking, Runnable actionIfBusy) {
        if (!belongsToRwl(rwl))
            throw new IllegalArgumentException("Lock must belong to ReadWriteActionLock.");
        if (blocking)
            rwl.lock();
        if (blocking || rwl.tryLock())
            try {
                action.run();
            } finally {
                rwl.unlock();
            }
        else if (actionIfBusy != null) actionIfBusy.run();
    }

    public <T> T tryReadAction(ResultAction<T> action) {
        return performLockAction(readLock(), action, false);
    }

    public void tryReadAction(Runnable action, Runnable actionIfBusy) {
        performLockAction(readLock(), action, false, actionIfBusy);
    }

    public <T> T readAction(ResultAction<T> action) {
        return performLockAction(readLock(), action, true);
    }

    public void readAction(Runnable action) {
        performLockAction(readLock(), action, true, null);
    }

    public <T> T syncedReadAction(ResultAction<T> action) {
        // Readers in syncedReadAction also share one monitor, so they run one at a time while
        // still excluding writers; plain read actions stay concurrent with them.
        return readAction(() -> {
            synchronized (syncedReadLock) {
                return action.run();
            }
        });
    }

    public void syncedReadAction(Runnable action) {
        readAction(() -> {
            synchronized (syncedReadLock) {
                action.run();
            }
        });
    }

    public <T> T tryWriteAction(ResultAction<T> action) {
        return performLockAction(writeLock(), action, false);
    }

    public void tryWriteAction(Runnable action, Runnable actionIfBusy) {
        performLockAction(writeLock(), action, false, actionIfBusy);
    }

    public <T> T writeAction(ResultAction<T> action) {
        return performLockAction(writeLock(), action, true);
    }

    public void writeAction(Runnable action) {
        performLockAction(writeLock(), action, true, null);
    }
}
