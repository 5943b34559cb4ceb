/*
 * Defines the task contracts and their shared runner. Pure and Void tasks do work with no result,
 * and a For task returns a result that goes to its onTaskFinished. performExecuteTask runs the
 * background part on the calling thread. For For and Void tasks it then hands the finish callback
 * and the completion listener to runOnUiThread; for other Pure tasks it calls the listener at
 * once. ForListener.buildCompleteTask turns a result producer plus an optional listener into a
 * For.
 */
package co.melvetro.ot.threading;

import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

public interface BackgroundTask {


    interface Pure extends BackgroundTask {
        void doInBackground();
    }

    interface Void extends Pure {
        void onTaskFinished();
    }

    interface For<T> extends BackgroundTask, OnTaskFinishedListener<T> {
        T doInBackground();
    }

    interface OnTaskFinishedListener<T> {
        void onTaskFinished(T result);
    }

    interface ForListener<T> {
        T doInBackground();

        static <T> For<T> buildCompleteTask(ForListener<T> task, OnTaskFinishedListener<T> onCompletedListener) {
            return new For<T>() {
                @Override
                public T doInBackground() {
                    return task.doInBackground();
                }

                @Override
                public void onTaskFinished(T result) {
                    // A null listener simply drops the result.
                    if (onCompletedListener != null)
                        onCompletedListener.onTaskFinished(result);
                }
            };
        }

    }

    static <T> void performExecuteTask(BackgroundTask task, oTD.OnActionCompletedListener onTaskCompletedListener) {
        Object result = null;
        // A task that is neither For nor Pure fails this cast; that exception and any thrown by
        // the work are caught, so a failed For task still gets onTaskFinished, with null.
        try {
            if (task instanceof For)
                result = ((For<?>) task).doInBackground();
            else {
                ((Pure) task).doInBackground();
            }
        } catch (Exception ex) {
            oT.Logging.log(Log.ERROR, "Error on executing background task.");
            oT.Logging.recordException(ex);
        }
        if (task instanceof For || task instanceof Void) {
            final Object finalResult = result;
            oT.Threading.
                    runOnUiThread(() -> {
                        try {
                            if (task instanceof For)
                                ((For) task).onTaskFinished(finalResult);
                            else
                                ((Void) task).onTaskFinished();
                            if (onTaskCompletedListener != null)
                                onTaskCompletedListener.onActionCompleted();
                        } catch (Exception ex) {
                            oT.Logging.log(Log.ERROR, "Error while handling background task result.");
                            oT.Logging.recordException(ex);
                        }
                    });
        } else if (onTaskCompletedListener != null) {
            onTaskCompletedListener.onActionCompleted();
        }
    }
}
