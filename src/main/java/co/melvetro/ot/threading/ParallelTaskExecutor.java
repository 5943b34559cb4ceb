/*
 * Spreads tasks round robin over threadCount TaskExecutors through one shared counter. A separate
 * handler executor runs only the batch coordinator that the private executeTasks builds. That
 * coordinator hands out a collection and blocks until every task has reported back. Its
 * onTaskFinished then calls the caller's listener.
 */
package co.melvetro.ot.threading;

import co.melvetro.ot.oTD;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelTaskExecutor extends ITaskExecutor {
    private final TaskExecutor handler;
    private final TaskExecutor[] executors;
    private final AtomicInteger nextExecutor = new AtomicInteger(0);

    public ParallelTaskExecutor(int threadCount) {
        this("", threadCount);
    }

    public ParallelTaskExecutor(String name, int threadCount) {
        this(name, threadCount, 10);
    }

    public ParallelTaskExecutor(String name, int threadCount, int capacity) {
        // An empty name yields "ParallelTaskExecutor", so the workers are named like "for
        // ParallelTaskExecutor (0)"; all share the same capacity.
        name = ("ParallelTaskExecutor " + name).trim();
        handler = new TaskExecutor("for " + name + " (handler)", capacity);
        executors = new TaskExecutor[threadCount];

        // threadCount must be at least 1, or the modulo used for dispatch divides by zero.
        for (int i = 0; i < threadCount; i++)
            executors[i] = new TaskExecutor("for " + name + " (" + i + ")", capacity);
    }

    @Override
    public int pendingTasksCount() {
        int iRet = 0;
        // Sums the workers only, so a batch coordinator waiting on the handler is not counted.
        for (TaskExecutor te : executors)
            iRet += te.pendingTasksCount();
        return iRet;
    }

    @Override
    protected synchronized void executeTask(BackgroundTask task, boolean next, oTD.OnActionCompletedListener onActionCompletedListener) {
        // Example: with 3 workers, the counter values 0, 1, 2, 3 pick workers 0, 1, 2, 0.
        executors[nextExecutor.getAndIncrement() % executors.length].
                executeTask(task, next, onActionCompletedListener);
    }

    @Override
    public void clearPendingTasks(boolean force) {
        // A gentle clear of every executor runs first, then a forced one only when asked. No lock
        // is held, so a running task can still queue work while a forced clear waits.
        for (TaskExecutor executor : executors)
            executor.clearPendingTasks(false);

        if (force)
            for (TaskExecutor executor : executors)
                executor.clearPendingTasks(true);


    }

    public synchronized <T extends BackgroundTask> void executeTasks(Collection<T> tasks) {
        // These two send each task straight to a worker, with no coordinator and no completion
        // listener.
        for (T next : tasks)
            executeTask(next);
    }

    public synchronized <T extends BackgroundTask> void executeTasksNext(Collection<T> tasks) {
        for (T next : tasks)
            executeTaskNext(next);
    }

    public synchronized <T extends BackgroundTask> void executeTasks(Collection<T> tasks, oTD.OnActionCompletedListener onCompletedListener) {
        executeTasks(tasks, false, onCompletedListener);
    }

    public synchronized <T extends BackgroundTask> void executeTasksNext(Collection<T> tasks, oTD.OnActionCompletedListener onCompletedListener) {
        executeTasks(tasks, true, onCompletedListener);
    }

    private synchronized <T extends BackgroundTask> void executeTasks(Collection<T> tasks, boolean next, oTD.OnActionCompletedListener onCompletedListener) {
        handler.executeTask(new BackgroundTask.Void() {
            @Override
            public void doInBackground() {
                AtomicInteger ait = new AtomicInteger();
                ThreadNotifier ct = new ThreadNotifier();
                for (BackgroundTask task : tasks)
                    executors[nextExecutor.getAndIncrement() % executors.length].
                            executeTask(task, next, () -> {
                                // The listener handed over with each task counts one completion
                                // and signals the coordinator.
                                ait.incrementAndGet();
                                ct.sendSignal();
                            });
                // wait until every task reported completion
                while (ait.get() < tasks.size())
                    ct.waitForSignal();


            }

            @Override
            public void onTaskFinished() {
                if (onCompletedListener != null)
                    onCompletedListener.onActionCompleted();
            }
        });
    }


}
