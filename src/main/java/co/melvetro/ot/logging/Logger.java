/*
 * Writes log messages to Android logcat under a fixed tag. When setLogToFile has enabled it, each
 * message is also queued as a task on a dedicated TaskExecutor, and that task appends it to a text
 * file in LOG_FOLDER. The file task renames the file to a single backup once it passes 1 MiB.
 * Exceptions are turned into full stack-trace text before they are logged.
 */
package co.melvetro.ot.logging;

import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    public static final String LOG_FILE_NAME = "logcat.txt";
    /**
     * Mutable static shared by every Logger instance; file logging quietly does nothing while it
     * is null.
     */
    public static String LOG_FOLDER;
    protected final TaskExecutor fileLoggerExecutor = new TaskExecutor("Reporting File Logger");
    /**
     * Volatile so that a change made through setLogToFile on one thread is seen by threads calling
     * log.
     */
    protected volatile boolean logToFile = false;

    public void recordException(Throwable exception) {
        String ex = stacktraceToString(exception);
        // Exceptions recorded this way always go out at WARN priority.
        this.log(Log.WARN, ex);
    }

    public void log(int priority, String message) {
        Log.println(priority, "Avia", message);
        // The flag is checked on each call, so messages logged before file logging was enabled are
        // never written to the file.
        if (this.logToFile)
            this.fileLoggerExecutor.executeTask(new LogToFileTask(priority, message));
    }

    /**
     * The message and the stack trace become two separate entries, and so two file tasks; a null
     * exception logs only the message.
     */
    public void log(int priority, String message, Throwable exception) {
        this.log(priority, message);
        if (exception != null)
            this.log(priority, stacktraceToString(exception));
    }

    public void setLogToFile(boolean aLogToFile) {
        this.logToFile = aLogToFile;
    }

    private static class LogToFileTask implements BackgroundTask.Pure {
        private final int logLevel;
        private final String message;

        public LogToFileTask(int logLevel, String message) {
            this.logLevel = logLevel;
            this.message = message;
        }

        @Override
        public void doInBackground() {
            // The check runs when the task executes, not when it is queued, so a message is
            // dropped if the folder is still unset at that moment.
            if (LOG_FOLDER == null) return;
            String filePath = LOG_FOLDER + "/" + LOG_FILE_NAME;
            File lF = new File(filePath);
            // Converts bytes to MiB: 1,572,864 bytes gives 1.5 and triggers rotation, while
            // exactly 1,048,576 gives 1.0, which is not greater than 1.
            double size = (lF.length() / 1024.0) / 1024.0;
            if (size > 1) {
                // The backup name comes from replacing ".txt", so "logcat.txt" becomes
                // "logcat_backup.txt"; an older backup is deleted first so the rename can take its
                // place.
                File backup = new File(filePath.replace(".txt", "_backup.txt"));
                if (backup.exists())
                    backup.delete();
                lF.renameTo(backup);
            }
            // Each entry is prefixed with a UTC timestamp and a one-letter level, for example "W:
            // " for warnings.
            oT.IO.appendAllText(filePath, oT.DateTime.getUTCdatetimeAsString() + " " + logLevelToString(this.logLevel) + ": " + this.message);
        }
    }

    /**
     * Any priority not listed here, Log.VERBOSE included, maps to "V".
     */
    public static String logLevelToString(int logLevel) {
        switch (logLevel) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "V";
        }
    }

    public static String stacktraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
