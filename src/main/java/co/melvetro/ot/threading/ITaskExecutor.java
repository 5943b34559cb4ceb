/*
 * Base for executors: subclasses supply the three-argument executeTask, clearing and counting. The
 * public overloads forward with no completion listener, set runNext only for the Next variants,
 * and first wrap ForListener tasks with buildCompleteTask.
 */
package co.melvetro.ot.threading;

import co.melvetro.ot.oTD;

public abstract class ITaskExecutor {
    protected abstract void executeTask(BackgroundTask task, boolean runNext, oTD.OnActionCompletedListener onActionCompletedListener);

    public abstract void clearPendingTasks(boolean force);

    public abstract int pendingTasksCount();

    public void executeTask(BackgroundTask task) {
        executeTask(task, false, null);
    }

    public void executeTaskNext(BackgroundTask task) {
        executeTask(task, true, null);
    }

    public <T> void executeTask(BackgroundTask.ForListener<T> task, BackgroundTask.OnTaskFinishedListener<T> onCompletedListener) {
        // A null onCompletedListener is allowed; the built task then discards the result.
        executeTask(BackgroundTask.ForListener.buildCompleteTask(task, onCompletedListener), false, null);
    }

    public <T> void executeTaskNext(BackgroundTask.ForListener<T> task, BackgroundTask.OnTaskFinishedListener<T> onCompletedListener) {
        executeTask(BackgroundTask.ForListener.buildCompleteTask(task, onCompletedListener), true, null);
    }
}
