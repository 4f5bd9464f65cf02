package com.galrenex.remotegateway;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.log.FileLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Waits for what the app does on its network threads, running the main looper meanwhile.
 */
public final class Wait {
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The length of the app's log file, to wait for what it logs after this.
     */
    public static int logMark() throws Exception {
        return log().length();
    }

    public static void logged(int mark, String text) throws Exception {
        until("\"" + text + "\" in the log", () -> log().indexOf(text, mark) >= 0);
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(Paths.get(FileLogger.logFilePath)), StandardCharsets.UTF_8);
    }
}
