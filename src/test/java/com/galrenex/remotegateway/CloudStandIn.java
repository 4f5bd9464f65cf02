package com.galrenex.remotegateway;

import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Surefire's run listener: starts the cloud stand-in (stubs/cloud) in its own JVM before the first
 * test and stops it after the last. Tests reach its control port through control().
 */
public class CloudStandIn extends RunListener {
    static final int CONTROL_PORT = 18099;
    private Process process;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // Uses Surefire's test class path when that property is set and falls back to this JVM's
        // own class path otherwise.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "cloud.CloudServer", "stubs/cloud", "target/cloud", String.valueOf(CONTROL_PORT))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // The loop stops at "ready" or at the end of the output. A null line means the child
        // exited without announcing itself, which fails the run.
        while ((line = output.readLine()) != null && !line.equals("ready")) {
            System.out.println("[cloud] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the cloud stand-in did not start");
        }
        // Reading goes on after "ready" so the child never blocks on a full output pipe. The
        // thread is a daemon so it cannot keep the test JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(l -> System.out.println("[cloud] " + l)));
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void testRunFinished(Result result) {
        process.destroy();
    }

    /**
     * One call to the stand-in's control entry, such as "/state?deviceid=...".
     */
    public static JSONObject control(String pathAndQuery) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + CONTROL_PORT + pathAndQuery).openConnection();
        // Paths starting with /state or /logs are read with GET. Every other control path is sent
        // as a POST with no body.
        connection.setRequestMethod(pathAndQuery.startsWith("/state") || pathAndQuery.startsWith("/logs") ? "GET" : "POST");
        try (java.io.InputStream in = connection.getInputStream()) {
            // The reply is decoded as UTF-8 and must be a single JSON object. A status of 400 or
            // above makes getInputStream throw instead.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
