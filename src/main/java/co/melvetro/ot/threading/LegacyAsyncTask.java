/*
 * Runs a task on a background executor and posts progress and the result to the main looper.
 * Status moves once from PENDING to RUNNING when executed, and to FINISHED on the UI thread just
 * before onPostExecute. By default, execute queues tasks on one shared serial executor, which
 * feeds the shared thread pool one task at a time.
 */
package co.melvetro.ot.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-project replacement for the deprecated android.os.AsyncTask: doInBackground runs on an
 * executor, onProgressUpdate and onPostExecute run on the UI thread.
 * A task can be executed only once.
 */
public abstract class LegacyAsyncTask<Params, Progress, Result> {
    public enum Status {PENDING, RUNNING, FINISHED}

    /**
     * Numbers pool threads in order of creation, starting at 1.
     */
    private static final AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * One less than the processor count, kept between 2 and 4: 8 cores give 4, 2 cores give 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));

    /**
     * Runs tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE * 2 + 1,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            r -> new Thread(r, "LegacyAsyncTask #" + threadCount.getAndIncrement()));

    /**
     * Runs tasks one after the other, in the order they were executed.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * Bound to the main looper, so every post runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written on the worker and UI threads and read from any thread.
     */
    private volatile Status status = Status.PENDING;

    /**
     * Hands its tasks one at a time to the thread pool.
     */
    public static class SerialExecutor implements Executor {
        /**
         * Wrapped tasks waiting to run, in FIFO order.
         */
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        /**
         * The task handed to the pool and still running. Null means the chain is idle.
         */
        private Runnable active;

        @Override
        public synchronized void execute(@NonNull Runnable r) {
            // The wrapper starts the next task when this one ends, even if it throws, so one
            // failing task does not stall the queue.
            tasks.offer(() -> {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            });
            // Starts the chain only when nothing runs; otherwise the current task's finally block
            // picks this one up.
            if (active == null) scheduleNext();
        }

        protected synchronized void scheduleNext() {
            // Polls the next task and hands it to the pool. An empty queue leaves active null,
            // which lets the next execute restart the chain.
            if ((active = tasks.poll()) != null)
                THREAD_POOL_EXECUTOR.execute(active);
        }
    }

    public final Status getStatus() {
        return status;
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Executes the task on the serial executor.
     */
    @SafeVarargs
    public final LegacyAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    /**
     * Throws IllegalStateException if the task was executed before.
     */
    @SafeVarargs
    public final LegacyAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // The check and the switch to RUNNING form one atomic step, so two concurrent calls cannot
        // both start the task.
        synchronized (this) {
            if (status != Status.PENDING)
                throw new IllegalStateException("Cannot execute task: the task is " + (status == Status.RUNNING ? "already running." : "finished."));
            status = Status.RUNNING;
        }
        try {
            executor.execute(() -> {
                final Result result = doInBackground(params);
                // The result is posted after every publishProgress call made during
                // doInBackground. Because the main looper handles posts in order, all progress
                // updates run before onPostExecute.
                handler.post(() -> {
                    status = Status.FINISHED;
                    onPostExecute(result);
                });
            });
        } catch (RuntimeException ex) {
            // Not started (e.g. rejected by the executor), so it may be executed elsewhere.
            status = Status.PENDING;
            throw ex;
        }
        return this;
    }

    /**
     * Called from doInBackground; the values are passed to onProgressUpdate on the UI thread.
     */
    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        // The varargs array is captured as is and handed to onProgressUpdate later on the UI
        // thread.
        handler.post(() -> onProgressUpdate(values));
    }
}
