/*
 * Debounces calls: every post stores the newest data, cancels the scheduled run and schedules it
 * again on the main looper. Posts that come closer together than the delay therefore run the task
 * once, with the last data. When a task type is given, the delayed run goes to executeOnExecutor
 * as a Pure task instead of running on the main thread.
 */
package co.melvetro.ot.threading;

import android.os.Handler;
import android.os.Looper;

import co.melvetro.ot.oT;

public class DelayedSingleExecution<T> {
    public static final long DEFAULT_DELAY = 5_000;
    private final Handler handler;
    private final Object lock;
    private volatile boolean pending = false;
    private volatile T data = null;
    private final long delay;
    private final Runnable delayedRunnable;

    public interface Task<T> {
        void run(T data);
    }

    public DelayedSingleExecution(Task<T> task) {
        this(DEFAULT_DELAY, task);
    }

    public DelayedSingleExecution(long delay, Task<T> task) {
        this(null, delay, task);
    }

    public DelayedSingleExecution(clsThreading.TaskType taskType, Task<T> task) {
        this(taskType, DEFAULT_DELAY, task);
    }

    public DelayedSingleExecution(clsThreading.TaskType taskType, long delay, Task<T> task) {
        this.lock = new Object();
        handler = new Handler(Looper.getMainLooper());
        this.delay = delay;
        delayedRunnable = () -> {
            if (taskType != null)
                oT.Threading.executeOnExecutor
                        (taskType,
                                (BackgroundTask.Pure) () -> executeTask(task));
            else
                executeTask(task);
        };
    }

    private void executeTask(Task<T> task) {
        T data;
        boolean bTask;
        // Takes and clears the data and the pending flag together, then runs the task outside the
        // lock, so a post made during the run schedules a fresh one.
        synchronized (lock) {
            data = this.data;
            bTask = this.pending;
            this.pending = false;
            this.data = null;
        }
        if (bTask)
            task.run(data);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs any post still pending at collection; with none pending, executeTask sees pending
        // false and does nothing.
        delayedRunnable.run();
        super.finalize();
    }

    public void post(T data) {
        post(data, this.delay);
    }

    public void post(T data, long delayMillis) {
        synchronized (lock) {
            this.pending = true;
            this.data = data;
            handler.removeCallbacks(this.delayedRunnable);
            // A delay of zero or less falls back to the constructor's delay, 5000 ms by default.
            handler.postDelayed(this.delayedRunnable, delayMillis <= 0 ? delay : delayMillis);
        }
    }
}
