/*
 * Exercises JFenvolia, the game's bridge to Android, covering files, preferences, device info, UDP
 * and TCP sockets, HTTP, dialogs, text input, URLs, clipboard, wake lock, glyphs, push tokens,
 * time and video. Results meant for the engine go into a static task list, native_thread_queue_.
 * This list is read here by reflection and only delivered when runNativeTasks drains it. Because
 * that list is static and shared by every JFenvolia, tests drain it first so leftovers from
 * earlier calls do not skew the counts. The main looper is idled whenever work is posted to the UI
 * thread.
 */
package com.fenvolia.fenvolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvolia.font.JGlyph;
import com.fenvolia.video.FenvoliaVideoPlayer;
import com.qualetra.zgs.EngineLog;
import com.qualetra.zgs.ZGILib;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JFenvoliaTest {
    private Activity activity;
    private JFenvolia fenvolia;

    @Before
    public void setUp() {
        // The engine library is loaded before any JFenvolia is built, because some tests check
        // calls that reach the engine.
        ZGILib.ensureLoaded();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fenvolia = new JFenvolia(activity);
    }

    /**
     * Waits up to about 500 rounds of 10 ms, idling the main looper each round so that posted work
     * can run. The final assert fails the test if the condition never came true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static int queuedNativeTasks() throws Exception {
        Field queue = JFenvolia.class.getDeclaredField("native_thread_queue_");
        queue.setAccessible(true);
        return ((List<Runnable>) queue.get(null)).size();
    }

    @Test
    public void filesAndFolders() {
        String root = fenvolia.documentsDirectory() + "/saves/slot1";
        // One call creates both missing levels, saves and slot1.
        assertTrue(fenvolia.createDirectory(root));
        assertTrue(fenvolia.atomicWrite(root + "/game.sav", "level=3".getBytes(StandardCharsets.UTF_8)));
        // getStringFromFile returns the content with a trailing newline, so "level=3" reads back
        // as "level=3\n".
        assertEquals("level=3\n", JFenvolia.getStringFromFile(root + "/game.sav"));
        assertFalse("a path held by a file is no directory", fenvolia.createDirectory(root + "/game.sav"));
        // Deleting the parent folder removes the nested slot and its file. A read of the deleted
        // file then gives null.
        assertTrue(fenvolia.deleteDirectory(fenvolia.documentsDirectory() + "/saves"));
        assertFalse(new File(root).exists());
        assertNull(JFenvolia.getStringFromFile(root + "/game.sav"));
    }

    @Test
    public void preferencesRoundTrip() {
        assertEquals(7, fenvolia.getPreferencesInt("Cache", "missing", 7));
        fenvolia.setPreferencesInt("Cache", "count", 42);
        fenvolia.setPreferencesDouble("Cache", "ratio", 0.1);
        fenvolia.setKeystoreValue("account", "player-1");
        // A new instance reads the same stored values, so they are persisted, not held in the
        // first object. Missing keys return the given default, for example 7 and -2.5.
        JFenvolia reopened = new JFenvolia(activity);
        assertEquals(42, reopened.getPreferencesInt("Cache", "count", 0));
        assertEquals(0.1, reopened.getPreferencesDouble("Cache", "ratio", 0), 0);
        assertEquals(-2.5, reopened.getPreferencesDouble("Cache", "other", -2.5), 0);
        assertEquals("player-1", reopened.getKeystoreValue("account", null));
    }

    @Test
    public void deviceAndDisplayInfo() {
        assertEquals("com.qualetra.zgs", fenvolia.packageName());
        assertEquals("1.7.57", fenvolia.appVersion());
        assertEquals(1007057, fenvolia.appVersionCode());
        assertEquals("unknown", fenvolia.installSource());
        assertTrue(fenvolia.displayWidth() > 0 && fenvolia.displayHeight() > 0 && fenvolia.displayXDPI() > 0);
        assertTrue(fenvolia.totalMemory() >= 0);
    }

    @Test
    public void udpBroadcastReachesTheConfiguredAddress() throws Exception {
        // This property sends the broadcast to loopback instead of the network's broadcast
        // address. The finally block clears it so no other test is affected.
        System.setProperty("fenvolia.udp.broadcast", "127.0.0.1");
        // Port 0 lets the system pick a free port. The 5 s timeout makes a lost packet fail the
        // test instead of hanging it.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            int socket = fenvolia.createUDPSocket();
            fenvolia.broadcastUDP(socket, receiver.getLocalPort(), new byte[] {1, 2, 3});
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            receiver.receive(packet);
            assertEquals(3, packet.getLength());
            fenvolia.releaseUDPSocket(socket);
        } finally {
            System.clearProperty("fenvolia.udp.broadcast");
        }
    }

    @Test
    public void tcpChannelsTalkOnLoopback() throws Exception {
        int server = fenvolia.createTCPServerChannel();
        // Binding to port 0 picks a free port, so the real one is read back before the client
        // connects to it.
        assertTrue(fenvolia.bindTCPServerChannel(server, 0, true));
        int port = fenvolia.getTCPServerPort(server);
        int client = fenvolia.createTCPChannel();
        assertTrue(fenvolia.connectTCPChannel(client, "127.0.0.1", port));
        waitFor(() -> fenvolia.getTCPStatus(client) == 1);
        int[] accepted = {-1};
        // The array keeps the first accepted channel. Once an accept returns 0 or more, later
        // polls reuse that value instead of accepting again.
        waitFor(() -> (accepted[0] = accepted[0] >= 0 ? accepted[0] : fenvolia.acceptTCPServerConnection(server)) >= 0);
        assertEquals("127.0.0.1", fenvolia.getTCPClientHost(accepted[0]));
        // writeTCP returns the number of bytes written, 5 for "hello".
        assertEquals(5, fenvolia.writeTCP(client, "hello".getBytes(StandardCharsets.UTF_8)));
        AtomicReference<byte[]> received = new AtomicReference<>(new byte[0]);
        waitFor(() -> (received.get().length > 0 || received.getAndSet(fenvolia.receiveTCP(accepted[0])) != null) && received.get().length > 0);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), received.get());
        fenvolia.releaseTCPChannel(client);
        // After the client is released, a read on the accepted side returns null. The test waits
        // for that before releasing the server end.
        waitFor(() -> fenvolia.receiveTCP(accepted[0]) == null);
        fenvolia.releaseTCPChannel(accepted[0]);
        fenvolia.releaseTCPServerChannel(server);
    }

    @Test
    public void httpResultArrivesThroughTheNativeTaskQueue() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicReference<String> body = new AtomicReference<>();
        server.createContext("/score", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        EngineLog engine = new EngineLog();
        try {
            // Drains any tasks left in the shared static queue, so the count below sees only this
            // request's result.
            fenvolia.runNativeTasks();
            // The first request gets ID 0. Its result is queued, not delivered, until
            // runNativeTasks runs.
            int id = fenvolia.httpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/score", "{\"score\":5}", 5);
            assertEquals(0, id);
            waitFor(() -> {
                try {
                    return queuedNativeTasks() == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals("{\"score\":5}", body.get());
            fenvolia.runNativeTasks();
            assertEquals(0, queuedNativeTasks());
            // 11 is the length of the reply body {"ok":true}. No error is passed for a 200 status.
            assertTrue(engine.calls().contains("httpResult(0, null, 11 bytes, 200)"));

            // An error status reaches the engine along with the error.
            fenvolia.httpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/missing", "", 5);
            // The 404 result can arrive at any moment, so each poll drains the queue before it
            // checks the engine log. The 404 reply was sent with a -1 length and no body, and the
            // engine sees "-1 bytes".
            waitFor(() -> {
                fenvolia.runNativeTasks();
                return engine.calls().contains("httpResult(1, ");
            });
            assertTrue(engine.calls(), engine.calls().contains("-1 bytes, 404)"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void alertAnswersThroughTheNativeTaskQueue() throws Exception {
        fenvolia.runNativeTasks();
        fenvolia.showAlert("Title", "Body", "OK");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Body", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK queues exactly one task for the engine. It stays queued until the next
        // drain.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queuedNativeTasks());
        fenvolia.runNativeTasks();
        assertEquals(0, queuedNativeTasks());
    }

    @Test
    public void toastShowsTheText() {
        fenvolia.showToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameInputFiltersAndSendsTheName() throws Exception {
        fenvolia.runNativeTasks();
        // Trace: the field starts as "Ace" with a limit of 6. The title comes from resources, not
        // from the arguments. Appending "!" opens a refusal dialog showing the first argument.
        // Appending "Pilot99" is cut to "AcePil".
        fenvolia.requestTextInput("Not allowed", "Too long", "Ace", "Cancel", 6);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter your callsign", shadowOf(input).getTitle().toString());
        EditText field = (EditText) shadowOf(input).getView();
        field.append("!");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not allowed", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        field.append("Pilot99");
        assertEquals("AcePil", field.getText().toString());
        // A paste's final space is dropped, and nothing else; a refused character refuses it all.
        field.setText("Ace");
        field.append("Ab ");
        field.append("x! ");
        assertEquals("AceAb", field.getText().toString());
        // Drains the tasks left from the earlier steps, so the count after OK sees only the
        // submitted name.
        fenvolia.runNativeTasks();
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queuedNativeTasks());
        fenvolia.runNativeTasks();
    }

    @Test
    public void urlsWithoutSchemeFallBackToHttps() {
        // Registers a fake browser for https VIEW intents, so openNativeURL has an activity to
        // resolve to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        // The "exthttps" scheme is rewritten to https, and a host:port with no scheme gets https
        // prepended. With only an https handler registered, the mailto link and the blank string
        // both return false.
        assertTrue(fenvolia.openNativeURL("exthttps://example.com/news"));
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(fenvolia.openNativeURL("example.com:8080/a"));
        assertEquals("https://example.com:8080/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(fenvolia.openNativeURL("mailto:someone"));
        assertFalse(fenvolia.openNativeURL("  "));
    }

    @Test
    public void clipboardAndWakeLock() {
        fenvolia.copyToClipboard("invite-code");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        fenvolia.updateWakeLock(true);
        // The keep-screen-on flag is changed through the main looper, so the looper is idled
        // before each flag check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fenvolia.updateWakeLock(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void glyphsRenderWithCoverage() {
        com.fenvolia.font.JGlyphGenerator generator = fenvolia.glyphGenerator();
        generator.setSize(32);
        JGlyph glyph = generator.generate('A');
        assertTrue(glyph.width() > 0 && glyph.height() > 0 && glyph.advance() > 0);
        // Each pixel takes 4 bytes, so a w x h glyph has w*h*4 bytes.
        assertEquals(glyph.width() * glyph.height() * 4, glyph.pixels().length);
        boolean covered = false;
        // Starts at index 3 and steps by 4, checking the fourth byte of every pixel for any
        // non-zero value.
        for (int i = 3; i < glyph.pixels().length; i += 4) covered |= glyph.pixels()[i] != 0;
        assertTrue(covered);
        JGlyph space = generator.generate(' ');
        // A space has no pixels but still advances the pen.
        assertNull(space.pixels());
        assertTrue(space.advance() > 0);
        // Characters outside the basic plane are measured whole, not by their first half.
        assertNotEquals(generator.generate(0x1D400).advance(), generator.generate(0x1F600).advance(), 0);
    }

    @Test
    public void pushTokenAsksForNotificationsOnceThenRegisters() throws Exception {
        // The first call has no token yet. It asks for the notification permission instead.
        assertNull(fenvolia.pushToken());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The second call starts registration, and the token arrives later on another path. A
        // fresh instance registering again must get the same token.
        fenvolia.pushToken();
        waitFor(() -> fenvolia.GetFCMToken() != null);
        String token = fenvolia.GetFCMToken();
        assertEquals(token, fenvolia.pushToken());
        JFenvolia again = new JFenvolia(activity);
        again.RegisterFirebaseToken();
        waitFor(() -> again.GetFCMToken() != null);
        assertEquals("one token per install", token, again.GetFCMToken());
    }

    @Test
    public void advertisingIdIsKeptPerInstall() {
        String id = fenvolia.adId();
        assertNotNull(id);
        // A second instance must read back the same stored ID.
        assertEquals(id, new JFenvolia(activity).adId());
    }

    @Test
    public void timeConversions() {
        // A full timestamp with an offset parses to its Unix seconds. A date with no time gives 0.
        assertEquals(1474496187.0, fenvolia.iso8601ToSecondsSince1970("2016-09-21T18:16:27-0400"), 0);
        assertEquals(0.0, fenvolia.iso8601ToSecondsSince1970("2016-09-21"), 0);
        // 978307200 is the gap in seconds between the 1970 and 2001 epochs. The 5 s tolerance
        // covers the time between the two clock reads.
        assertEquals(System.currentTimeMillis() / 1000.0 - 978307200, fenvolia.timeSince2001(), 5);
        assertFalse(fenvolia.secondsSince1970ToLocalTimestring(1474496187).isEmpty());
    }

    @Test
    public void videoHoldsGameTouchesBack() {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Outside a video, recording a touch returns its input generation, and that generation is
        // current.
        long before = FenvoliaVideoPlayer.recordGameTouchEventForDispatch(down);
        assertTrue(FenvoliaVideoPlayer.isGameInputGenerationCurrent(before));

        fenvolia.playVideo("assets/intro.mp4", false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FenvoliaVideoPlayer.class.getName(), started.getComponent().getClassName());
        assertTrue(fenvolia.isPlayingVideo());
        // While the video plays, touches return -1. Starting the video also moved the generation
        // on, so the earlier generation is now stale.
        assertEquals(-1, FenvoliaVideoPlayer.recordGameTouchEventForDispatch(down));
        assertFalse("touches queued before the video are dropped", FenvoliaVideoPlayer.isGameInputGenerationCurrent(before));

        ActivityController<FenvoliaVideoPlayer> player = Robolectric.buildActivity(FenvoliaVideoPlayer.class, started).setup();
        // Stopping the video finishes the player activity once the main looper runs.
        fenvolia.stopVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        assertFalse(fenvolia.isPlayingVideo());
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        assertEquals("a gesture begun under the video stays dropped", -1, FenvoliaVideoPlayer.recordGameTouchEventForDispatch(move));
        // A fresh touch-down after the video gets a new, larger generation, and that generation is
        // current.
        long after = FenvoliaVideoPlayer.recordGameTouchEventForDispatch(down);
        assertTrue(after > before && FenvoliaVideoPlayer.isGameInputGenerationCurrent(after));
    }

    @Test
    public void aStopBeforeTheVideoScreenIsUpKeepsTheVideoFromPlaying() {
        // The stop comes before the player activity exists. The player must finish during its own
        // create, and the video must never count as playing.
        fenvolia.playVideo("assets/intro.mp4", false);
        fenvolia.stopVideo();
        ActivityController<FenvoliaVideoPlayer> player = Robolectric.buildActivity(FenvoliaVideoPlayer.class, shadowOf(activity).getNextStartedActivity()).create();
        assertTrue(player.get().isFinishing());
        assertFalse(fenvolia.isPlayingVideo());
        player.destroy();
    }
}
