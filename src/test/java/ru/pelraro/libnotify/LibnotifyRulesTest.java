/*
 * Checks how the push library treats direct pushes and collected events, through
 * NotificationFactory, against a local HttpServer that the shopper.server property points at. The
 * server records each request's method, path and gunzipped body, and answers OK; for /events it
 * sends eventsAnswer instead. Setup starts the server, fixes ANDROID_ID, ensures a server id
 * exists in the manifest metadata, registers a local receiver for direct-push broadcasts, then
 * initializes (once per process) and bootstraps the library. The tests feed GCM data maps or
 * events and poll with await, which runs the main looper and moves the clock on so that delayed
 * work starts. They then check the recorded push statuses and event uploads.
 */
package ru.pelraro.libnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import ru.pelraro.libnotify.api.NotificationApi;
import ru.pelraro.libnotify.api.NotificationFactory;
import ru.pelraro.notify.core.api.InternalFactory;

/**
 * The rules the library's jobs rest on, through its public entry points, with the library's
 * server on a local endpoint behind the shopper.server setting. The library keeps one instance
 * per process (initialize() works once), so the tests share the one started first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibnotifyRulesTest {
    /**
     * This is the answer for every path, and for /events as long as a test leaves eventsAnswer
     * alone.
     */
    private static final String OK = "{\"status\":\"OK\"}";

    /**
     * Each entry is {method, path, body}. The server's thread appends while the test thread
     * iterates and takes sublists, hence the copy-on-write list.
     */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    private final List<Intent> directPushes = new CopyOnWriteArrayList<>();
    /**
     * The receiver collects the intents of the direct pushes that the library broadcasts locally.
     */
    private final BroadcastReceiver directPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            directPushes.add(intent);
        }
    };
    /**
     * It is volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String eventsAnswer = OK;
    private HttpServer server;
    private Application app;
    private String sender;

    @Before
    public void startLibraryAndServer() throws IOException {
        // Port 0 lets the system pick a free port; the real one is read back for the property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Gzip bodies are decoded before they are stored, so every recorded body is plain
            // text.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            final String path = exchange.getRequestURI().getPath();
            requests.add(new String[]{exchange.getRequestMethod(), path, new String(readAll(in), StandardCharsets.UTF_8)});
            final byte[] answer = (path.endsWith("/events") ? eventsAnswer : OK).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("shopper.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort());

        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The library reads the sender id from the app's metadata. It is set only when absent,
        // then read back, so deliver always uses the id the library sees.
        if (InternalFactory.getLibnotifyServerId(app) == null) {
            final Bundle metaData = new Bundle();
            metaData.putString("ru.pelraro.libnotify.server_id", "123456789");
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        }
        sender = InternalFactory.getLibnotifyServerId(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(directPushReceiver,
                new IntentFilter(NotificationFactory.LIBNOTIFY_DIRECT_PUSH_BROADCAST_ACTION));
        // initialize throws IllegalStateException once it has run in this process; bootstrap runs
        // for each test regardless.
        try {
            NotificationFactory.initialize(app);
        } catch (IllegalStateException startedBefore) {
            // by an earlier test in this process
        }
        NotificationFactory.bootstrap(app);
    }

    @After
    public void stopServer() {
        // Unregistering keeps this test's receiver from collecting pushes during later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(directPushReceiver);
        System.clearProperty("shopper.server");
        server.stop(0);
    }

    @Test
    public void pushesForAnotherInstanceOrSenderRepeatedOrExpiredAreDropped() throws Exception {
        final String instanceId = NotificationFactory.get(app).getInstanceId();
        final long hourAgo = System.currentTimeMillis() - 3600000;
        // p1 arrives twice and gives Delivered, then Duplicate. p2 names another instance, and p4
        // comes from a different sender; both are dropped without a status here. p3 was issued an
        // hour ago with a 60000 ms ttl, so it is TtlExpired. p5 has no instance id and a 7200000
        // ms ttl, two hours against one hour elapsed, so it is Delivered.
        deliver(sender, direct("p1", instanceId, ""));
        deliver(sender, direct("p1", instanceId, ""));
        deliver(sender, direct("p2", "another-instance", ""));
        deliver(sender, direct("p3", instanceId, ",\"issue_time\":" + hourAgo + ",\"ttl\":60000"));
        deliver(sender + "0", direct("p4", instanceId, ""));
        deliver(sender, direct("p5", null, ",\"issue_time\":" + hourAgo + ",\"ttl\":7200000"));

        // Two broadcasts are expected, p1 and p5, in this order.
        await("the last push", () -> directPushes.size() >= 2);
        final List<String> delivered = new ArrayList<>();
        for (Intent push : directPushes) {
            delivered.add(push.getStringExtra(NotificationFactory.LIBNOTIFY_DIRECT_PUSH_ID_KEY)
                    + ":" + push.getStringExtra(NotificationFactory.LIBNOTIFY_DIRECT_PUSH_PAYLOAD_KEY));
        }
        // direct() puts the push id in as the content too, so each payload equals its id.
        assertEquals(Arrays.asList("p1:p1", "p5:p5"), delivered);

        final List<String> expected = Arrays.asList("p1 Delivered", "p1 Duplicate", "p3 TtlExpired", "p5 Delivered");
        await("push statuses", () -> pushStatuses(instanceId).containsAll(expected));
        // The equal size proves that no further status, for p2 or p4, reached this instance's
        // endpoint.
        assertEquals(expected.size(), pushStatuses(instanceId).size());
    }

    @Test
    public void collectedEventsAreJoinedAndRemovedOnlyOnceTheServerAcceptedThem() throws Exception {
        final NotificationApi api = NotificationFactory.get(app);

        // "go" is sent immediately, and so uploads the events collected before it
        eventsAnswer = "{\"status\":\"ERROR\"}";
        api.collectEvent("x");
        api.collectEvent("x");
        api.collectEvent("x");
        api.collectEvent("go", true);
        assertEquals(Collections.singletonList(3), counts(awaitUploadOf("go"), "x"));

        // after a failed upload the next one waits for the upload timeout
        eventsAnswer = OK;
        api.collectEvent("x");
        api.collectEvent("go", true);
        final List<Integer> kept = counts(awaitUploadOf("x"), "x");
        assertEquals(4, kept.stream().mapToInt(Integer::intValue).sum());

        // Once an upload is accepted its events are removed, so the y upload carries y once and no
        // x.
        api.collectEvent("y", true);
        final JSONObject upload = awaitUploadOf("y");
        assertEquals(Collections.singletonList(1), counts(upload, "y"));
        assertTrue(counts(upload, "x").isEmpty());
    }

    /**
     * The data map carries the push under the "libnotify" key. Each one must be recognised as the
     * library's message, even p4 from the other sender, before it is delivered.
     */
    private void deliver(String from, String json) {
        final Map<String, String> data = new HashMap<>();
        data.put("libnotify", json);
        assertTrue(NotificationFactory.isLibnotifyGcmMessage(app, from, data));
        NotificationFactory.deliverGcmMessageIntent(app, from, data);
    }

    /**
     * A null instanceId leaves the key out, and more is appended verbatim, so it starts with a
     * comma. For example, direct("p1", "i", "") gives
     * {"type":"direct","metadata":{"push_id":"p1"},"instance_id":"i","direct":{"content":"p1"}}.
     */
    private static String direct(String pushId, String instanceId, String more) {
        return "{\"type\":\"direct\",\"metadata\":{\"push_id\":\"" + pushId + "\"},"
                + (instanceId == null ? "" : "\"instance_id\":\"" + instanceId + "\",")
                + "\"direct\":{\"content\":\"" + pushId + "\"}" + more + "}";
    }

    private List<String> pushStatuses(String instanceId) throws JSONException {
        final List<String> statuses = new ArrayList<>();
        for (String[] request : requests) {
            // Only status reports to this instance's endpoint count; each becomes "metadata
            // status", in the order they arrived.
            if (request[1].equals("/api/instance/" + instanceId + "/pushstatus")) {
                final JSONObject body = new JSONObject(request[2]);
                statuses.add(body.getString("metadata") + " " + body.getString("status"));
            }
        }
        return statuses;
    }

    /**
     * The next events upload that carries the named event; the clock moves on meanwhile, so
     * uploads that wait for the upload timeout start.
     */
    private JSONObject awaitUploadOf(String name) throws Exception {
        // The snapshot of the size means only requests made after this call are searched, so
        // earlier uploads of the same name are ignored.
        final int seen = requests.size();
        // The one-element array lets the lambda hand the matching body back.
        final JSONObject[] found = new JSONObject[1];
        await("upload of " + name, () -> {
            for (String[] request : requests.subList(seen, requests.size())) {
                if (request[1].endsWith("/events") && !counts(new JSONObject(request[2]), name).isEmpty()) {
                    found[0] = new JSONObject(request[2]);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The count of each event of that name in the upload.
     */
    private static List<Integer> counts(JSONObject upload, String name) throws JSONException {
        // There is one entry per matching event across all groups. The list is empty when none
        // match, which awaitUploadOf takes as not carrying the name.
        final List<Integer> counts = new ArrayList<>();
        final JSONArray groups = upload.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            final JSONArray events = groups.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                if (name.equals(events.getJSONObject(j).getString("name"))) {
                    counts.add(events.getJSONObject(j).getInt("count"));
                }
            }
        }
        return counts;
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // There are up to 1000 rounds with 10 ms sleeps. Rounds 49, 99 and so on each advance the
        // clock a minute, so the whole wait spans up to 20 simulated minutes.
        for (int i = 0; i < 1000; i++) {
            if (i % 50 == 49) {
                ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            }
            // The main looper is run each round, so the library's posted work proceeds before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        // The stream is read in 8 KiB chunks until read returns -1 at its end.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
