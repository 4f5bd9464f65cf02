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
        Log.v(tag, String.valueOf(message));
        append("V", tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        append("D", tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        append("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        append("W", tag, message);
    }

    public static void trace(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        append("E", tag, message);
    }

    public static void logException(String tag, Exception e) {
        trace(tag, Log.getStackTraceString(e));
    }

    private static synchronized void append(String level, String tag, String message) {
        if (logFilePath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("FileLogger", "cannot write " + logFilePath, e);
        }
    }
}
