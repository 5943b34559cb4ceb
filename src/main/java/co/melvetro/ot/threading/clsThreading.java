/*
 * Android threading helpers: main-thread posting, one-off threads, dispatch by TaskType to five
 * TaskExecutors, a sleep that swallows interrupts, and LegacyAsyncTask launching with a fallback.
 * The executors are static, so every instance of the class shares the same five; the instance
 * methods keep no state of their own.
 */
package co.melvetro.ot.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;

public class clsThreading {
    private static final ITaskExecutor DEFAULT_EXECUTOR = new TaskExecutor("Default");
    private static final ITaskExecutor DATABASE_EXECUTOR = new TaskExecutor("Database", 0);
    private static final ITaskExecutor NETWORK_EXECUTOR = new TaskExecutor("Network");
    private static final ITaskExecutor FILE_IO_EXECUTOR = new TaskExecutor("FileIO", 0);
    private static final ITaskExecutor UI_EXECUTOR = new TaskExecutor("UI", 0);

    public boolean isUiThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    public void runOnUiThread(Runnable task) {
        runOnUiThreadDelayed(task, 0);
    }

    public void runOnUiThreadDelayed(Runnable task, long delay) {
        // A positive delay always posts, even from the main thread. A delay of zero or less runs
        // the task at once, before returning, when already on the main thread, and posts it
        // otherwise.
        if (delay > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(task, delay);
            return;
        }
        if (isUiThread())
            task.run();
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(task);
        }
    }

    public void executeInThread(int prority, BackgroundTask task) {
        // Each call starts a new thread; setThreadPriority applies to the calling thread, so it
        // runs inside the new thread before the task, and no completion listener is passed.
        new Thread(() -> {
            Process.setThreadPriority(prority);
            BackgroundTask.performExecuteTask(task, null);
        }).start();
    }

    public void executeInThread(BackgroundTask task) {
        executeInThread(Process.THREAD_PRIORITY_BACKGROUND, task);
    }

    public <T> void executeInThread(BackgroundTask.ForListener<T> task, BackgroundTask.OnTaskFinishedListener<T> onCompletedListener) {
        executeInThread(BackgroundTask.ForListener.buildCompleteTask(task, onCompletedListener));
    }

    public enum TaskType {
        Misc, Database, Network, FileIO, Ui
    }

    public void executeOnExecutor(TaskType executor, BackgroundTask task) {
        ITaskExecutor taskExecutor;
        // Misc and any unlisted value go to the default executor; a null TaskType throws
        // NullPointerException at the switch.
        switch (executor) {
            case Database:
                taskExecutor = DATABASE_EXECUTOR;
                break;
            case Network:
                taskExecutor = NETWORK_EXECUTOR;
                break;
            case FileIO:
                taskExecutor = FILE_IO_EXECUTOR;
                break;
            case Ui:
                taskExecutor = UI_EXECUTOR;
                break;
            default:
            case Misc:
                taskExecutor = DEFAULT_EXECUTOR;
                break;
        }
        taskExecutor.executeTask(task);
    }

    public <T> void executeOnExecutor(TaskType executor, BackgroundTask.ForListener<T> task, BackgroundTask.OnTaskFinishedListener<T> onCompletedListener) {
        executeOnExecutor(executor, BackgroundTask.ForListener.buildCompleteTask(task, onCompletedListener));
    }

    public void safeSleep(long timeMs) {
        try {
            // An interrupt ends the sleep early and is only printed; Thread.sleep clears the
            // interrupted status when it throws, so callers cannot see it.
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @SafeVarargs
    public final <Params, Progress, Result> void executeLegacyAsyncTaskOnThreadPool
            (LegacyAsyncTask<Params, Progress, Result> task, Params... params) {
        executeLegacyAsyncTaskOnExecutor(LegacyAsyncTask.THREAD_POOL_EXECUTOR, task, params);
    }

    @SafeVarargs
    public final <Params, Progress, Result> void executeLegacyAsyncTaskOnExecutor
            (Executor exec, LegacyAsyncTask<Params, Progress, Result> task, Params... params) {
        // Exceptions from both attempts are printed and never rethrown, so the caller gets no sign
        // that launching failed.
        try {
            task.executeOnExecutor(exec, params);
        } catch (Exception ex) {
            ex.printStackTrace();
            // fall back to the serial executor if the task has not been started
            if (task.getStatus() == LegacyAsyncTask.Status.PENDING)
                try {
                    task.executeOnExecutor(LegacyAsyncTask.SERIAL_EXECUTOR, params);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
        }
    }
}
