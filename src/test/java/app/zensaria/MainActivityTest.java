/*
 * Drives MainActivity under Robolectric through its alarm and NMEA plugins, then checks
 * notifications, the media player, the vibrator, window flags and real loopback sockets. Each test
 * sends plugin calls with call, which posts a JSON message to the bridge and returns a new
 * callback id. The RecordingWebView shadow stores every fromNative script in the static fromNative
 * list, and results picks out one id's successful messages after running the main looper. Because
 * the NMEA workers answer from their own threads, await and waitUntil poll that list instead of
 * reading it once. startApp empties the shared list and builds a new activity before each test.
 */
package app.zensaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts MainActivity as Android does and talks to the plugins as the web app does: calls go in
 * through the bridge's androidBridge interface; results and events come back as the scripts that
 * the bridge evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainActivityTest.RecordingWebView.class, MainActivityTest.ServiceWorkers.class })
public class MainActivityTest {

    // Plugin id of the alarm plugin, as the bridge routes calls by it.
    private static final String ALARM = "ZensaRiaAlarm";
    // Plugin id of the NMEA plugin.
    private static final String NMEA = "ZensaRiaNmea";
    // Two sentences that a fake source sends; the lines event must hand them back unchanged,
    // without their line endings.
    private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
    /** What the bridge sent to window.Capacitor.fromNative, as JSON. */
    private static final List<String> fromNative = Collections.synchronizedList(new ArrayList<>());

    // Every MediaPlayer created during a test, filled by the create listener set in startApp; the
    // alarm tests take index 0 as the alarm's player.
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationManager notifications;
    private ShadowVibrator vibrator;
    // JUnit makes a new test instance per test, so this restarts at zero and the first id in each
    // test is "cb1".
    private int calls;

    @Before
    public void startApp() {
        // The list is static and outlives each test, so messages from an earlier test would
        // otherwise match the same "cb" ids.
        fromNative.clear();
        // Registered before setup so a player created at any point is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Sets the package that WebView reports as current before setup builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start, resume and visible, so the bridge and
        // both plugins exist before any call is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        notifications = activity.getSystemService(NotificationManager.class);
        // The shadow lets tests read the vibration pattern, repeat index and whether it is still
        // vibrating.
        vibrator = shadowOf(activity.getSystemService(Vibrator.class));
    }

    /** Sends a plugin call and returns its callback id. */
    private String call(String plugin, String method, String options) {
        // Pre-increment gives "cb1", "cb2" and so on; ids are unique within a test, which results
        // relies on to tell calls apart.
        String id = "cb" + ++calls;
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The message is posted at once; its result only shows up in fromNative after the looper
        // runs, which results and await take care of.
        return id;
    }

    // The addListener callback id is also the id on every later event for that listener, so
    // results(id) collects each event, for example one entry per batch of lines.
    private String listen(String plugin, String event) {
        return call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The data of each successful result that the bridge has sent back for a callback id. */
    private List<JSONObject> results(String id) {
        // Runs queued main-thread work first so results the bridge posted there are evaluated and
        // captured before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        try {
            // toArray takes a snapshot under the list's lock, so worker threads may keep adding
            // while this loop runs.
            for (String json : fromNative.toArray(new String[0])) {
                JSONObject message = new JSONObject(json);
                // Failed results are skipped; only messages with success true and the matching id
                // count.
                if (id.equals(message.optString("callbackId")) && message.optBoolean("success")) {
                    // A success without data becomes an empty object, so predicates such as state
                    // still run and simply do not match.
                    found.add(message.has("data") ? message.getJSONObject("data") : new JSONObject());
                }
            }
        } catch (JSONException e) {
            // A captured message that is not valid JSON fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        return found;
    }

    private JSONObject await(String id, Predicate<JSONObject> match) throws Exception {
        // Polls until some matching result exists, then reads again to return the first match in
        // arrival order.
        waitUntil(() -> results(id).stream().anyMatch(match));
        return results(id).stream().filter(match).findFirst().get();
    }

    private JSONObject await(String id) throws Exception {
        // Matches any successful result, so it waits for the call to resolve at all.
        return await(id, data -> true);
    }

    private static Predicate<JSONObject> state(String state) {
        // optString gives an empty string when state is missing, so data without a state never
        // matches a named state.
        return data -> state.equals(data.optString("state"));
    }

    /** Polls for up to five seconds, running the main looper in between. */
    private static void waitUntil(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 10 ms each, about five seconds; the loop ends as soon as done
        // holds, and idling the looper each round lets posted results be evaluated.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met during the last round passes and one
        // never met fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static ServerSocket loopbackServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the default queue length;
        // the server listens on loopback only.
        ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        // accept then throws after five seconds instead of blocking the test forever.
        server.setSoTimeout(5000);
        return server;
    }

    private static String tcp(ServerSocket server) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + ",\"protocol\":\"tcp\"}";
    }

    /** Waits until the peer of an accepted connection sees it closed. */
    private static void awaitClosed(Socket peer) throws Exception {
        // The timeout makes a connection left open fail the test with an exception instead of
        // hanging.
        peer.setSoTimeout(5000);
        // read returns -1 only at end of stream, that is, after the plugin closed its side.
        assertEquals(-1, peer.getInputStream().read());
    }

    private static void awaitNmeaWorkerGone() throws Exception {
        // Worker threads are found by the "nmea" name prefix; waiting until none is alive means no
        // late lines or status can arrive after the following assertions.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("nmea")));
    }

    private List<String> lines(String listener) {
        // Flattens the lines arrays of all batches in arrival order, so a result does not depend
        // on how the plugin split the input into batches.
        List<String> all = new ArrayList<>();
        for (JSONObject data : results(listener)) {
            JSONArray batch = data.optJSONArray("lines");
            for (int i = 0; i < batch.length(); i++) {
                all.add(batch.optString(i));
            }
        }
        return all;
    }

    private Notification shown() {
        // Returns the notification posted under id 4711, or null once it has been cancelled, which
        // the stop checks rely on.
        return shadowOf(notifications).getNotification(4711);
    }

    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        // Each call resolves, harmless with nothing running.
        await(call(ALARM, "stop", "{}"));
        await(call(NMEA, "disconnect", "{}"));
    }

    @Test
    public void alarmPrepareCreatesTheChannelAndAsksForNotificationsUnlessGranted() throws Exception {
        String id = call(ALARM, "prepare", "{}");
        ShadowActivity shadow = shadowOf(activity);
        // prepare asks for the notification permission, since the test application starts without
        // it.
        waitUntil(() -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        // The call stays pending while the permission request is open.
        assertTrue(results(id).isEmpty());
        // A denial still resolves prepare, so the web app is not left waiting.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        await(id);

        NotificationChannel channel = notifications.getNotificationChannel("anchor-alarm");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        assertTrue(channel.canBypassDnd());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());

        // Once granted, prepare resolves without asking again: the last request is still the very
        // same object.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        await(call(ALARM, "prepare", "{}"));
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void alarmStartRaisesTheAlarmAndStopEndsIt() throws Exception {
        // The raw alarm resource as a URI; ShadowMediaPlayer needs media info for this exact
        // source before it can prepare it.
        Uri tone = Uri.parse("android.resource://app.zensaria/" + R.raw.alarm);
        // 1000 ms duration and no preparation delay, so the player can start playing at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        await(call(ALARM, "start", "{\"title\":\"Anchor dragging\"}"));

        assertEquals("anchor-alarm", shown().getChannelId());
        assertEquals("Anchor dragging", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_zensaria, shown().getSmallIcon().getResId());
        assertEquals(Notification.CATEGORY_ALARM, shown().category);
        assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown().fullScreenIntent).getSavedIntent().getComponent().getClassName());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        // Waits 0 ms, vibrates 600, pauses 400, vibrates 600, pauses 1400; repeat index 0 loops
        // the whole pattern until cancelled.
        assertArrayEquals(new long[] { 0, 600, 400, 600, 1400 }, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        assertTrue(vibrator.isVibrating());
        // The activity is set to show over the lock screen and turn the screen on, and stop must
        // reset both.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        await(call(ALARM, "start", "{}"));
        assertEquals("a second start keeps the one player", 1, players.size());

        await(call(ALARM, "stop", "{}"));
        assertNull(shown());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(vibrator.isVibrating());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void alarmToneThatFailsIsReportedAndTheAlarmStillStarts() throws Exception {
        // No media info is registered for the tone in this test, so the player fails and the
        // plugin reports it as a soundError event.
        String errors = listen(ALARM, "soundError");
        await(call(ALARM, "start", "{}"));
        assertTrue(await(errors).has("message"));
        // Without a title option, the notification uses "Anchor alarm".
        assertEquals("Anchor alarm", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void nmeaTcpDeliversEachLineAndReportsTheClose() throws Exception {
        String status = listen(NMEA, "status");
        String lines = listen(NMEA, "lines");
        try (ServerSocket server = loopbackServer()) {
            // No protocol given: TCP is the default.
            await(call(NMEA, "connect", "{\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}"));
            try (Socket source = server.accept()) {
                assertEquals("Connected to 127.0.0.1:" + server.getLocalPort(),
                    await(status, state("connected")).optString("message"));
                // Closing the source when this block ends is what ends the stream and leads to the
                // disconnected status.
                source.getOutputStream().write((GGA + "\r\n" + RMC + "\r\n").getBytes("US-ASCII"));
            }
        }
        await(status, state("disconnected"));
        // Waiting for the worker to end ensures every batch has arrived before the lines are
        // compared.
        awaitNmeaWorkerGone();
        assertEquals(List.of(GGA, RMC), lines(lines));
    }

    @Test
    public void nmeaUdpDeliversEachSentenceOfADatagram() throws Exception {
        String status = listen(NMEA, "status");
        String lines = listen(NMEA, "lines");
        await(call(NMEA, "connect", "{\"protocol\":\"udp\"}"));
        // With no port given, UDP listens on 10110, which is also where the datagram below is
        // sent.
        assertEquals("Listening on UDP port 10110", await(status, state("connected")).optString("message"));
        // The blank line between the sentences must be dropped, so exactly two lines are expected.
        byte[] datagram = (GGA + "\r\n\r\n" + RMC + "\r\n").getBytes("US-ASCII");
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 10110));
        }
        await(lines);
        await(call(NMEA, "disconnect", "{}"));
        awaitNmeaWorkerGone();
        assertEquals(List.of(GGA, RMC), lines(lines));
    }

    @Test
    public void nmeaRefusedConnectionIsReportedAsAnError() throws Exception {
        String status = listen(NMEA, "status");
        String closedPort;
        try (ServerSocket closed = loopbackServer()) {
            // The server closes at the end of this block, so connecting to its port is refused.
            closedPort = tcp(closed);
        }
        // The connect call itself resolves; the failure comes as an error status with a message.
        await(call(NMEA, "connect", closedPort));
        assertFalse(await(status, state("error")).optString("message").isEmpty());
    }

    @Test
    public void nmeaNewConnectAndDisconnectCloseSilently() throws Exception {
        String status = listen(NMEA, "status");
        try (ServerSocket first = loopbackServer(); ServerSocket second = loopbackServer()) {
            await(call(NMEA, "connect", tcp(first)));
            try (Socket firstPeer = first.accept()) {
                await(status, state("connected"));
                // A second connect replaces the first connection, closing its socket without
                // sending a status.
                await(call(NMEA, "connect", tcp(second)));
                awaitClosed(firstPeer);
            }
            try (Socket secondPeer = second.accept()) {
                // Waits for the second connected status so the disconnect below cannot overtake
                // the connection.
                waitUntil(() -> results(status).size() == 2);
                await(call(NMEA, "disconnect", "{}"));
                awaitClosed(secondPeer);
            }
        }
        awaitNmeaWorkerGone();
        List<JSONObject> statuses = results(status);
        // Exactly two connected statuses and nothing else: neither the replacement nor the
        // disconnect sent a disconnected status.
        assertTrue(statuses.size() == 2 && statuses.stream().allMatch(state("connected")));
    }

    /** A worker stopped before it holds its socket ends silently: no late "connected" status. */
    @Test
    public void nmeaDisconnectRightAfterConnectIsFollowedByNoStatus() throws Exception {
        listen(NMEA, "status");
        try (ServerSocket server = loopbackServer()) {
            // Twenty rounds give the disconnect many chances to land before the worker holds its
            // socket.
            for (int i = 0; i < 20; i++) {
                String connect = call(NMEA, "connect", tcp(server));
                String disconnect = call(NMEA, "disconnect", "{}");
                await(connect);
                await(disconnect);
                awaitNmeaWorkerGone();
                shadowOf(Looper.getMainLooper()).idle();
                // The last captured message must be the disconnect's result; any status arriving
                // later would take its place.
                assertEquals(disconnect, new JSONObject(fromNative.get(fromNative.size() - 1)).optString("callbackId"));
            }
        }
    }

    @Test
    public void destroyStopsTheAlarmAndTheNmeaConnection() throws Exception {
        await(call(ALARM, "start", "{}"));
        try (ServerSocket server = loopbackServer()) {
            await(call(NMEA, "connect", tcp(server)));
            try (Socket source = server.accept()) {
                // Destroy alone must end both the alarm and the connection, with no plugin call.
                controller.pause().stop().destroy();
                awaitClosed(source);
            }
        }
        assertNull(shown());
        assertFalse(vibrator.isVibrating());
    }

    /** Keeps every result the bridge sends, where Robolectric keeps only the last script. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls the normal shadow first so Robolectric's own record of the last script still
            // works.
            super.evaluateJavascript(script, callback);
            if (script.startsWith("window.Capacitor.fromNative(")) {
                // Keeps only the argument: the text after the first '(' without the final
                // character, which is the JSON of the message.
                fromNative.add(script.substring(script.indexOf('(') + 1, script.length() - 1));
            }
        }
    }

    /** Robolectric leaves ServiceWorkerController.getInstance() throwing; the bridge only sets a client. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new controller on each call; the client it is given is discarded and no settings
            // are returned.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
