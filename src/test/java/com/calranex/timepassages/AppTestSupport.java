/*
 * Shared set-up and driving helpers for the app's Robolectric tests. One node server process per
 * JVM is started lazily by serverUrl. It is reached over HTTP by post, which sends the session
 * held in the app's settings, and by control, which sets the server's test state. prepare must run
 * before each launch: it waits out a former test's threads, clears static singletons and the
 * billing and sign-in test values, writes the server URL into the settings and grants permissions.
 * Tests then idle the main looper, through idle, waitUntil and tap, so the app's posted work runs.
 */
package com.calranex.timepassages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.billing.BillingManager;
import app.chart2.ChartsDBHelper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Test support for the job tests: starts the replacement cloud server (stubs/server) once per run,
 * points the app's apiBaseUrl setting at it, grants the permissions MainActivity asks for, launches
 * MainActivity and taps views by id.
 */
public final class AppTestSupport {
    /**
     * The node process, kept so the shutdown hook can destroy it.
     */
    private static Process server;
    /**
     * Null until the server has started; afterwards every call returns this cached URL.
     */
    private static String baseUrl;
    /**
     * The application for which former work was last awaited; a new test's application differs,
     * which makes settings wait once.
     */
    private static Application awaitedFor;
    /**
     * Threads that still ran app code when a wait timed out. appThreads ignores them from then on,
     * so each one costs at most one 10 s wait.
     */
    private static final Set<Thread> outlived = new HashSet<>();

    private AppTestSupport() {
    }

    /** Base URL of the replacement server, started on 127.0.0.1 at the first call. */
    public static synchronized String serverUrl() {
        // This check runs under the class lock, so concurrent first calls start only one process.
        if (baseUrl != null) return baseUrl;
        try {
            File root = new File(System.getProperty("user.dir"));
            // The port is not fixed here; the server's first line on stdout names the port it
            // listens on.
            ProcessBuilder pb = new ProcessBuilder("node", new File(root, "stubs/server/index.js").getPath(), "--port", "0");
            // not this JVM's own stderr: a server left behind by a crashed test JVM would hold Maven's pipe open
            pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "replacement-server.log")));
            server = pb.start();
            // Blocks until the server prints its first line. Null means the process closed its
            // output before printing any line.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.startsWith("listening ")) throw new IllegalStateException("server did not start: " + line);
            baseUrl = "http://127.0.0.1:" + line.substring("listening ".length()).trim();
            // The hook destroys the process on a normal JVM shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            return baseUrl;
        } catch (Exception e) {
            // Any failure, including a node executable or script that cannot be started, reaches
            // the first caller as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's settings file, as AppSettings reads it. A test's first use waits for a former test's
     * background work, which would otherwise save its settings over the ones this test writes.
     */
    public static SharedPreferences settings() {
        // Robolectric gives each test a fresh Application, so the identity check makes only a
        // test's first call wait.
        if (awaitedFor != RuntimeEnvironment.getApplication()) awaitFormerTestsWork();
        return RuntimeEnvironment.getApplication().getSharedPreferences("TimePassages", Context.MODE_PRIVATE);
    }

    /**
     * Points apiBaseUrl at the replacement server and grants MainActivity's permissions. The app's
     * singletons outlive a test in Robolectric's class loader, so the ones holding a test's
     * database or billing client are cleared, and so are the stand-ins' test settings.
     */
    public static void prepare() {
        // Waiting comes first, so no former thread touches the singletons or settings after they
        // are reset below.
        awaitFormerTestsWork();
        try {
            // Both classes are expected to have a static field named instance; a missing field
            // throws and is rethrown unchecked, failing the test.
            for (Class<?> c : new Class<?>[] {ChartsDBHelper.class, BillingManager.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTask's serial executor is process-wide: a task a former test left running would hold
        // this test's tasks back, so each test gets its own serial executor.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(r -> {
            // These are daemon threads, so a task still running at the end does not keep the JVM
            // alive.
            Thread t = new Thread(r, "AsyncTask");
            t.setDaemon(true);
            return t;
        }));
        // Clears any purchase or test account that a former test set, so a test that sets none of
        // its own sees none.
        BillingClient.setTestPurchase(null, null);
        GoogleSignIn.setTestAccount(null, null);
        // commit writes synchronously, so the URL is stored before the activity starts and reads
        // it.
        settings().edit().putString("apiBaseUrl", serverUrl()).commit();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Waits (10 s at most) until no thread but this one runs the app's code, then drops what such
     * work posted to the main looper: background work that a former test started would otherwise
     * write into this test's app through the static SharedData. A thread that outlives one such wait
     * is not waited for again.
     */
    private static void awaitFormerTestsWork() {
        awaitedFor = RuntimeEnvironment.getApplication();
        // Polls every 50 ms for at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!appThreads().isEmpty()) {
            if (System.currentTimeMillis() >= end) {
                // On timeout the remaining threads are recorded and never waited for again; the
                // test goes on while they may still run.
                outlived.addAll(appThreads());
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Resetting the main looper's queue drops the messages that former work posted, whether or
        // not the wait timed out.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
    }

    /** Threads but this one (and those given up on) that run the app's code. */
    private static List<Thread> appThreads() {
        // A thread counts if any frame of its current stack belongs to a class whose name starts
        // with app. or com.calranex. The calling thread and threads already given up on never
        // count.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey() != Thread.currentThread() && !outlived.contains(e.getKey()) && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("app.") || f.getClassName().startsWith("com.calranex.")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** Creates an anonymous account on the server and stores its session as the app does. */
    public static JSONObject signIn() throws Exception {
        // createUser is posted with whatever session the settings hold, which may be empty
        // strings.
        JSONObject reply = post("createUser", new JSONObject());
        JSONObject value = reply.getJSONObject("value");
        settings().edit().putString("sessionId", value.getString("session_id"))
                .putString("sessionPassword", value.getString("session_password"))
                .putString("customerId", value.optString("customer_id", null)).commit();
        return value;
    }

    /**
     * A user logged in with email (account made on the server, session stored in the settings as
     * the app stores it) whose default natal chart is on the server: the app's start-up chart sync
     * brings it in. Returns the user name.
     */
    public static String signInWithProfile() throws Exception {
        // nanoTime makes the name unique, so accounts left on the same server by earlier tests do
        // not collide.
        String user = "user" + System.nanoTime() + "@example.com";
        JSONObject value = post("createUser", new JSONObject().put("username", user).put("user_password", PASSWORD)).getJSONObject("value");
        settings().edit().putString("sessionId", value.getString("session_id"))
                .putString("sessionPassword", value.getString("session_password"))
                .putString("customerId", value.getString("customer_id")).putString("userName", user)
                .putBoolean("hasLoggedInForReal", true).putLong("chartsLastSynch", 0).commit();
        // The chart is made only after the session is stored, because post sends the session taken
        // from the settings.
        addServerChart("Ann", "Lee", 1990, 5, 17, 14, 30, "New York", "NY", "United States", true);
        return user;
    }

    /**
     * The password of every account that signInWithProfile makes; tests reuse it to try logging in
     * after a delete.
     */
    public static final String PASSWORD = "Passw0rdA";

    /** Makes a natal chart on the server for the stored session (month 1-based). Returns its id. */
    public static String addServerChart(String first, String last, int year, int month, int day, int hour, int minute,
            String city, String state, String country, boolean defaultUser) throws Exception {
        JSONObject request = new JSONObject()
                .put("birth_date", new JSONObject().put("birth_year", year).put("birth_month", month).put("birth_day", day)
                        .put("birth_hour_24", hour).put("birth_minutes", minute))
                .put("location", new JSONObject().put("country", country).put("state", state).put("city", city)
                        .put("current_country", country).put("current_state", state).put("current_city", city))
                .put("first_name", first).put("last_name", last).put("sunrise", false).put("house_calc", "PLACIDUS")
                .put("notes", "").put("is_default_user", defaultUser).put("category", "FRIEND");
        JSONObject reply = post("makeNatalChart", new JSONObject().put("chart_request", request).put("settings_locked", false));
        // A reply without new_chart_id fails here, with the whole reply in the message.
        if (!reply.getJSONObject("value").has("new_chart_id")) throw new IllegalStateException("makeNatalChart: " + reply);
        return reply.getJSONObject("value").getString("new_chart_id");
    }

    /** Launches MainActivity after prepare(), and lets its start-up run. */
    public static ActivityController<MainActivity> launch() {
        prepare();
        // setup takes the activity through create, start, resume and visible; the idle after it
        // runs what start-up posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks and server replies come in). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 s. The main looper is idled and the condition checked at least once,
        // even when the deadline has already passed.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // Fails the test with this message once the deadline has passed and the condition
            // still does not hold.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the view with this id on the activity. */
    public static void tap(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view fails the test, with the id's integer value in the message.
        assertTrue("no view " + id, view != null);
        view.performClick();
        // Idles so the work that click handlers posted has run when tap returns.
        idle();
    }

    /** Posts one action to the replacement server, with the stored session, as the app's form does. */
    public static JSONObject post(String action, JSONObject fields) throws Exception {
        SharedPreferences s = settings();
        // Missing session values are sent as empty strings. fields is changed in place, so the
        // caller's object gains these keys.
        fields.put("request", action).put("session_id", s.getString("sessionId", ""))
                .put("session_password", s.getString("sessionPassword", "")).put("customer_id", s.getString("customerId", ""))
                .put("client_type_id", "android");
        // The JSON goes as a single form field, request_json, to /<action>/index.php (for example
        // /createUser/index.php), and the reply body is parsed as JSON.
        return new JSONObject(send("/" + action + "/index.php",
                "request_json=" + URLEncoder.encode(fields.toString(), "UTF-8"), "application/x-www-form-urlencoded"));
    }

    /** Sets the server's state for a test (statuses to answer next, limits, subscription level). */
    public static void control(JSONObject settings) throws Exception {
        send("/test/control", settings.toString(), "application/json");
    }

    private static String send(String path, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an HTTP error status, and that exception reaches
        // the caller.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the lines are joined without them; this does not
            // change the JSON the lines form.
            for (String line; (line = r.readLine()) != null; ) sb.append(line);
            return sb.toString();
        }
    }
}
