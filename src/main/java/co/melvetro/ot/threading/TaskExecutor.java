/*
 * Runs queued background tasks one at a time on a single worker thread that is started on demand.
 * executeTask puts a task and its callback at the front or back of a shared deque, then either
 * starts the worker or signals the running one. The worker polls tasks under threadLock, runs each
 * one outside the lock, and exits after a run of empty waits. clearPendingTasks empties the queue
 * and can block until the worker next finds it empty.
 */
package co.melvetro.ot.threading;

import android.os.Process;
import android.util.Pair;

import co.melvetro.ot.oTD;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;

public class TaskExecutor extends ITaskExecutor {
    /**
     * Every access holds threadLock. The worker takes tasks from the front, so prioritised tasks
     * run before ones queued earlier.
     */
    private final Deque<Pair<BackgroundTask, oTD.OnActionCompletedListener>> tasks = new ArrayDeque<>();
    /**
     * Written only under threadLock. It is set true before the worker starts and false by the
     * worker just before it exits, so a later executeTask starts a fresh thread.
     */
    private volatile boolean bThreadRunning = false;
    /**
     * The worker counts this down each time it sees an empty queue. Concurrent awaiting callers
     * share it until it reaches zero.
     */
    private CountDownLatch clearedTasksLatch = null;
    private final Object threadLock = new Object();
    private final ThreadNotifier threadNotifier = new ThreadNotifier();
    private final String Name;
    private final int ThreadPriority;
    public static final int DEFAULT_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;

    public TaskExecutor(String sName, int threadPriority) {
        // For example, sName "Map" gives the thread name "TaskExecutor Map"; trim drops
        // surrounding spaces.
        Name = ("TaskExecutor " + sName).trim();
        ThreadPriority = threadPriority;
    }

    public TaskExecutor(String sName) {
        this(sName, DEFAULT_PRIORITY);
    }

    @Override
    protected void executeTask(BackgroundTask task, boolean bPrioritize, oTD.OnActionCompletedListener callback) {
        // Locks are taken in the order this, then threadLock, the same as in clearPendingTasks;
        // the worker takes only threadLock.
        synchronized (this) {
            synchronized (threadLock) {
                if (bPrioritize) tasks.addFirst(new Pair<>(task, callback));
                else tasks.addLast(new Pair<>(task, callback));

                if (!bThreadRunning) {
                    bThreadRunning = true;
                    new Thread(() -> {
                        Process.setThreadPriority(ThreadPriority);
                        // Counts consecutive empty polls. The worker quits at the poll that sees
                        // 11, which comes after eleven waitForSignal(5000) calls in a row with no
                        // task found.
                        int iIdleCycles = 0;
                        while (true) {
                            Pair<BackgroundTask, oTD.OnActionCompletedListener> executableTask = null;

                            synchronized (threadLock) {
                                if (!tasks.isEmpty()) {
                                    executableTask = tasks.poll();
                                    iIdleCycles = 0;
                                } else {
                                    if (clearedTasksLatch != null) clearedTasksLatch.countDown();
                                    // stop the worker once it has been idle for too long
                                    if (iIdleCycles > 10) {
                                        bThreadRunning = false;
                                        return;
                                    }
                                }
                            }

                            if(executableTask != null) {
                                // The task runs outside threadLock, so producers can queue more
                                // work while it runs.
                                BackgroundTask.performExecuteTask(executableTask.first, executableTask.second);
                                threadNotifier.resetSignal();
                            }else{
                                threadNotifier.waitForSignal(5000);//wait for 5 seconds for new tasks
                                iIdleCycles++;
                            }
                        }
                    }, Name).start();
                }else {
                    threadNotifier.sendSignal();
                }
            }
        }
    }

    @Override
    public void clearPendingTasks(boolean bAwaitCleared) {
        CountDownLatch latch;
        synchronized (this) {
            synchronized (threadLock) {
                tasks.clear();
                if (bThreadRunning) {
                    threadNotifier.sendSignal();
                    if (bAwaitCleared) {
                        // A latch that is still waiting is reused so several callers share one; a
                        // spent latch is replaced.
                        if (clearedTasksLatch == null || clearedTasksLatch.getCount() == 0) {
                            clearedTasksLatch = new CountDownLatch(1);
                        }
                        latch = clearedTasksLatch;
                    } else {
                        return;
                    }
                }else{
                    return;
                }
            }
        }
        try {
            // The wait happens while holding no lock, so the worker can still take
            // threadLock and count down, and a running task can still queue work.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int pendingTasksCount() {
        synchronized (threadLock) {
            return tasks.size();
        }
    }
}
