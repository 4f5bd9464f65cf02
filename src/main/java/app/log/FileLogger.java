/*
 * Sends every log line to android.util.Log and, while the static logFilePath is non-null, also
 * appends it to that file as "time level/tag: message". Every level funnels into one synchronized
 * write(), so lines written through this class from different threads do not interleave inside the
 * file. MainApplication sets the path at startup, and until then only logcat receives output.
 */
package app.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each line to android.util.Log and appends it to the file at logFilePath, once that is set.
 * That file is what feedback uploads.
 */
public final class FileLogger {

    public static String logFilePath;

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, "V", tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, "D", tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, "I", tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, "W", tag, message);
    }

    /**
     * Logs at ERROR priority with the letter "E". logException passes a formatted stack trace
     * through here.
     */
    public static void trace(String tag, String message) {
        write(Log.ERROR, "E", tag, message);
    }

    public static void logException(String tag, Exception e) {
        trace(tag, Log.getStackTraceString(e));
    }

    private static synchronized void write(int priority, String level, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
        // A null path turns file logging off, but the logcat line above has already been written.
        if (logFilePath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode and closed after each line. A failed write goes to
        // logcat only and is not thrown to the caller.
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("FileLogger", "cannot write " + logFilePath, e);
        }
    }
}
