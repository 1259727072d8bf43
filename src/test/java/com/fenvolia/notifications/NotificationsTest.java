/*
 * Tests the notification and push code of the game with Robolectric and two loopback HTTP servers,
 * one for Appboy and one for the message API, which run for the whole class. Tests start the real
 * ZGIActivity through start(), which records each controller so tearDown can close it. Pushes
 * arrive by starting FeedbackRequestService with a messaging intent, and notifications are read
 * from the shadow NotificationManager. A tap is simulated by sending the notification's content
 * intent and reading the activity it started. Network work runs off the main thread, so waitFor
 * polls a condition while idling the main looper.
 */
package com.fenvolia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import com.appboy.models.IInAppMessage;
import com.appboy.models.InAppMessageSlideup;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.fenvolia.zgi.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.qualetra.zgs.EngineLog;
import com.qualetra.zgs.ZGIActivity;
import com.qualetra.zgs.ZGILib;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import loopback.AppboyServer;
import loopback.MessageApiServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import ru.rendano.splash.MyActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Every activity started by start(), so tearDown can close each one.
     */
    private final List<ActivityController<ZGIActivity>> games = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        AppboyServer.start();
        MessageApiServer.start();
    }

    @AfterClass
    public static void stopServers() {
        AppboyServer.stop();
        MessageApiServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        ZGILib.ensureLoaded();
        // The start-up screen skips its intro cinematic, which needs a real surface, once it has played.
        new File(app.getNoBackupFilesDir(), "intro_cinematic_played_v1").createNewFile();
    }

    /** A game left running would go on posting its start-up screen's progress into the next test. */
    @After
    public void tearDown() {
        games.forEach(ActivityController::close);
    }

    @Test
    public void channelsExistAfterStart() throws Exception {
        start(null);
        // The channels do not exist straight after setup, so this waits for all three. The ids are
        // sorted so the comparison does not depend on the order the manager returns them.
        waitFor(() -> notifications.getNotificationChannels().size() == 3);
        List<String> ids = notifications.getNotificationChannels().stream().map(NotificationChannel::getId).sorted().collect(Collectors.toList());
        assertEquals(List.of("boxes", "default", "defense"), ids);
    }

    @Test
    public void channelIdFollowsTheIdRange() {
        // The boundaries below map 1000–2999 to defense and 3000–3999 to boxes. Every other id,
        // including negative ones and 4000, maps to default.
        assertEquals("default", JNotifications.getChannelId(-5));
        assertEquals("default", JNotifications.getChannelId(999));
        assertEquals("defense", JNotifications.getChannelId(1000));
        assertEquals("defense", JNotifications.getChannelId(2999));
        assertEquals("boxes", JNotifications.getChannelId(3000));
        assertEquals("boxes", JNotifications.getChannelId(3999));
        assertEquals("default", JNotifications.getChannelId(4000));
    }

    @Test
    public void scheduledNotificationFiresOnItsChannelAndOpensTheLaunchActivity() throws Exception {
        // Id 2500 falls in the defense range. The delay of 60 appears as an alarm 60_000 ms after
        // the current elapsed time, so the delay is in seconds.
        start(null).get().jnotifications.scheduleLocal(2500, "Defense", "Your base is under attack", 60);
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.triggerAtTime);
        // Scheduling only sets the alarm; nothing is shown until it fires.
        assertEquals(0, shown().size());
        fire(alarm);
        Notification notification = shown().get(0);
        assertEquals("defense", notification.getChannelId());
        assertEquals("Defense", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        // A local notification opens the launch activity, MyActivity, not ZGIActivity.
        assertEquals(MyActivity.class.getName(), tap(notification).getComponent().getClassName());
    }

    @Test
    public void removeAllClearsShownNotificationsAndRemoveLocalCancelsTheAlarm() {
        JNotifications jnotifications = start(null).get().jnotifications;
        // Id 3500 is in the boxes range. A delay of 0 still goes through an alarm, which is fired
        // here by hand.
        jnotifications.scheduleLocal(3500, "Boxes", "A box is ready", 0);
        fire(alarms().peekNextScheduledAlarm());
        jnotifications.scheduleLocal(7, "Come back", "We miss you", 60);
        assertEquals("boxes", shown().get(0).getChannelId());
        jnotifications.removeAll();
        assertEquals(0, shown().size());
        // The fired alarm is no longer scheduled, so the one left is id 7. removeAll cleared the
        // shown notification but kept this alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        jnotifications.removeLocal(7);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void openingAPushOpensTheGameAndReportsItToTheMessageApi() throws Exception {
        // With no openUrl, the push uses the default channel, and tapping it opens the game
        // activity.
        push("title", "Gift", "text", "A gift awaits", "deliveryId", "d-1", "deviceId", "dev-1");
        Notification notification = shown().get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        Intent opened = tap(notification);
        assertEquals(ZGIActivity.class.getName(), opened.getComponent().getClassName());
        // Starting the game with the tapped intent is what sends the selected report for d-1, with
        // the device id in the JSON body.
        ActivityController<ZGIActivity> game = start(opened);
        waitFor(() -> MessageApiServer.feedback().contains("d-1 {\"action\":\"selected\",\"deviceId\":\"dev-1\"}"));

        push("title", "Gift", "text", "Another gift", "deliveryId", "d-2", "deviceId", "dev-1");
        // The game is already running this time, so the tapped intent arrives through newIntent
        // and must report d-2 by that path.
        game.newIntent(tap(shown().get(0)));
        waitFor(() -> MessageApiServer.feedback().contains("d-2 {\"action\":\"selected\",\"deviceId\":\"dev-1\"}"));

        // Two pushes before a tap: the one shown is the second, and its tap reports the second.
        push("title", "Gift", "text", "Third gift", "deliveryId", "d-5", "deviceId", "dev-1");
        push("title", "Gift", "text", "Fourth gift", "deliveryId", "d-6", "deviceId", "dev-1");
        game.newIntent(tap(shown().get(0)));
        waitFor(() -> MessageApiServer.feedback().contains("d-6 {\"action\":\"selected\",\"deviceId\":\"dev-1\"}"));
        // Only the newest notification was tapped, so the earlier delivery id must never be
        // reported.
        assertFalse(MessageApiServer.feedback().stream().anyMatch(f -> f.startsWith("d-5 ")));
    }

    @Test
    public void feedbackNeedsBothIds() throws Exception {
        // The feedback URL comes from the app's resources and travels as an intent extra, as a
        // tapped push would carry it.
        Intent opened = new Intent().putExtra("message_api_feedback_url", app.getString(R.string.message_api_feedback_url));
        FeedbackRequestService.sendPushMessageFeedback(new Intent(opened).putExtra("deliveryId", "d-3"));
        FeedbackRequestService.sendPushMessageFeedback(new Intent(opened).putExtra("deliveryId", "d-4").putExtra("deviceId", "dev-2"));
        waitFor(() -> MessageApiServer.feedback().contains("d-4 {\"action\":\"selected\",\"deviceId\":\"dev-2\"}"));
        // d-3 is checked only after d-4 has arrived, which gives a request without a device id the
        // same time to appear and confirms it never did.
        assertFalse(MessageApiServer.feedback().stream().anyMatch(f -> f.startsWith("d-3 ")));
    }

    @Test
    public void openUrlDecidesWhatAPushOpens() throws Exception {
        // A non-empty openUrl makes the tap a VIEW of that address. An empty one falls back to
        // opening the game.
        push("title", "News", "text", "Read this", "openUrl", "https://example.com/news");
        Intent opens = tap(shown().get(0));
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("https://example.com/news"), opens.getData());
        push("title", "News", "text", "Read this", "openUrl", "");
        assertEquals(ZGIActivity.class.getName(), tap(shown().get(0)).getComponent().getClassName());
    }

    @Test
    public void pushesWithoutTitleOrTextAndAdjustUninstallPushesShowNothing() {
        // A push without text and an Adjust uninstall-detection push both post nothing, even
        // though the second has a title and a text.
        push("title", "Only a title");
        push("adjust_purpose", "uninstall detection", "title", "Uninstall", "text", "Check");
        assertEquals(0, shown().size());
    }

    @Test
    public void newTokenReachesAdjust() {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1");
        // The token arrives before the game exists. The Adjust log is checked right after start,
        // with no waitFor, so the token must be handed over while the game starts.
        Robolectric.buildService(FeedbackRequestService.class, token).create().startCommand(0, 1);
        // Adjust sends the token once the game has started it.
        start(null);
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.contains("push token tok-1")));
    }

    @Test
    public void instanceIdRefreshRegistersTheTokenWithAppboy() throws Exception {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(AppboyFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        // The token is read with the same project number and "FCM" scope, so it matches what the
        // service registered with the Appboy server.
        String token = FirebaseInstanceId.getInstance().getToken(app.getString(R.string.firebase_project_number), "FCM");
        waitFor(() -> AppboyServer.events().stream().anyMatch(e -> e.startsWith("push_token ") && e.contains(token)));
    }

    @Test
    public void sessionsOpenAndCloseWithTheActivity() throws Exception {
        // The Appboy server keeps its events for the whole class, so only events after this index
        // count for this test.
        int before = AppboyServer.events().size();
        ActivityController<ZGIActivity> game = start(null);
        waitFor(() -> eventsSince(before).contains("session_open"));
        // Pausing and stopping the activity is what ends the session.
        game.pause().stop();
        waitFor(() -> eventsSince(before).contains("session_close"));
    }

    @Test
    public void appboySlideupWithExtrasReachesTheEngineAsJsonAndIsNotShown() throws Exception {
        // The message is posted to the server before the game starts, so the game picks it up
        // during or after its start. Its extras reach the engine as JSON.
        post("{\"type\":\"slideup\",\"message\":\"Sale\",\"extras\":{\"offer\":\"gems\"}}");
        ZGIActivity game = start(null).get();
        EngineLog engine = new EngineLog();
        engine.await("receiveInAppMessageData({\"offer\":\"gems\"})", () -> runEngine(game));
        // Nothing logged under AppboyInAppMessageManager shows the message was not displayed.
        assertTrue(ShadowLog.getLogsForTag("AppboyInAppMessageManager").isEmpty());
    }

    @Test
    public void onlySlideupsWithExtrasAreForwardedAndNoneIsDisplayed() {
        ZGIActivity game = start(null).get();
        // Runs tasks already queued by the game's start before recording begins.
        runEngine(game);
        EngineLog engine = new EngineLog();
        AppboyInAppMessageManagerListener listener = new AppboyInAppMessageManagerListener(game);
        // A message that is not a slideup, with extras, as a lambda. A slideup with empty extras
        // follows.
        IInAppMessage modal = () -> Map.of("offer", "gems");
        assertTrue(listener.onInAppMessageReceived(modal));
        assertTrue(listener.onInAppMessageReceived(new InAppMessageSlideup("Sale", Map.of())));
        assertEquals(InAppMessageOperation.DISCARD, listener.beforeInAppMessageDisplayed(modal));
        runEngine(game);
        // Neither message may reach the engine: the modal is not a slideup, and the slideup has no
        // extras.
        assertFalse(engine.calls().contains("receiveInAppMessageData"));
    }

    private ActivityController<ZGIActivity> start(Intent intent) {
        // A null intent starts the game as a plain launch. setup drives the activity through to
        // resumed.
        ActivityController<ZGIActivity> game = Robolectric.buildActivity(ZGIActivity.class, intent).setup();
        games.add(game);
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    private void push(String... payload) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments are key/value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < payload.length; i += 2) message.putExtra(payload[i], payload[i + 1]);
        Robolectric.buildService(FeedbackRequestService.class, message).create().startCommand(0, 1);
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    /** The activity intent that tapping the notification starts. */
    private Intent tap(Notification notification) throws PendingIntent.CanceledException {
        // Empties the record of activities started earlier, so the intent read after send is the
        // one this tap started.
        while (shadowOf((Application) app).getNextStartedActivity() != null) { }
        notification.contentIntent.send();
        return shadowOf((Application) app).getNextStartedActivity();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Fires the alarm as the system does once its time has come. */
    private void fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        // Idling lets the work the alarm's intent posts on the main thread run, so the
        // notification is posted before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. The final assert turns a timeout into a
        // test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> eventsSince(int index) {
        List<String> events = AppboyServer.events();
        // Keeps only the first word of each event, such as session_open, so tests can match the
        // kind of event without its details.
        return events.subList(index, events.size()).stream().map(e -> e.split(" ")[0]).collect(Collectors.toList());
    }

    private static void post(String message) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppboyServer.PORT + "/messages").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        // 201 is the status the test expects from the server when it accepts the message.
        assertEquals(201, connection.getResponseCode());
    }

    /** Runs what was queued for the engine, as the engine's thread does. */
    private static boolean runEngine(ZGIActivity game) {
        try {
            // The short sleep gives background threads time to post their work before the main
            // looper is idled.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the tasks queued for the engine on this thread; the method always returns true.
        game.jfenvolia.runNativeTasks();
        return true;
    }
}
