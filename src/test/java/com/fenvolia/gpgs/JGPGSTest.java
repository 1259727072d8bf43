/*
 * Drives JGPGS through activity lifecycle calls against a simulated games service, where the
 * "gpgs.player" system property picks the player that signs in. The AsyncTask executor is swapped
 * per test to run auth-code fetches at once, to hold them, or to reject them. Pending achievement
 * reports are counted by reading the private mAchievementRequests field. Unlocked IDs are read
 * from the achievements screen intent. The main looper is idled after each step so queued
 * callbacks and results run.
 */
package com.fenvolia.gpgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.qualetra.zgs.ZGILib;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JGPGSTest {
    private Activity activity;
    private JGPGS gpgs;

    @Before
    public void setUp() {
        // The engine library is loaded before JGPGS is created.
        ZGILib.ensureLoaded();
        // Auth-code fetches run where the test can see them finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gpgs = new JGPGS(activity);
        // Every test starts from a created and started instance with no player signed in.
        gpgs.onCreate(null);
        gpgs.onStart();
        idle();
    }

    @After
    public void tearDown() {
        // Destroying the instance and resetting the property and executor keeps state from leaking
        // into the next test.
        gpgs.onDestroy();
        System.clearProperty("gpgs.player");
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void signInMakesThePlayerKnown() {
        assertFalse(gpgs.isLoggedIn());
        assertEquals("", gpgs.userId());
        assertEquals("", gpgs.userName());

        signIn("Ann");

        assertTrue(gpgs.isLoggedIn());
        assertFalse(gpgs.userId().isEmpty());
        assertEquals("Ann", gpgs.userName());
    }

    @Test
    public void completeAchievementUnlocksForTheSignedInPlayerOnly() throws Exception {
        // With no player signed in, the report is not even queued.
        gpgs.completeAchievement("achievement_2", 1);
        idle();
        assertEquals(0, queued());

        signIn("Ann");
        gpgs.completeAchievement("achievement_1", 2);
        // Already unlocked: the service says so, which counts as success.
        gpgs.completeAchievement("achievement_1", 3);
        // No string of that name: the id goes to the service as it is.
        gpgs.completeAchievement("raw_id", 4);
        // The three reports made after sign-in are queued until the looper runs.
        assertEquals(3, queued());
        idle();

        assertEquals(0, queued());
        assertFalse(logged("achievement report failed"));
        // The array is sorted, and "PLACEHOLDER_ACHIEVEMENT_1" sorts before "raw_id" because
        // uppercase letters come first. The repeated achievement_1 shows up once. achievement_2 is
        // absent because it was reported before sign-in.
        assertArrayEquals(new String[] {"PLACEHOLDER_ACHIEVEMENT_1", "raw_id"}, unlocked());
    }

    @Test
    public void authCodeArrivesForThePlayerAndIsWithheldAfterAnAccountChange() {
        assertNull(gpgs.authCode());
        signIn("Ann");
        String annCode = gpgs.authCode();
        assertNotNull(annCode);

        // Ben's auth-code fetch is captured instead of run, so the test can look at the gap before
        // it finishes.
        List<Runnable> fetches = holdFetches();
        System.setProperty("gpgs.player", "Ben");
        gpgs.onStop();
        gpgs.onStart();
        idle();

        assertEquals("Ben", gpgs.userName());
        // After the account change, Ann's code must not be handed out. No code is given until
        // Ben's own fetch runs.
        assertNull(gpgs.authCode());
        assertEquals(1, fetches.size());
        fetches.get(0).run();
        idle();
        String benCode = gpgs.authCode();
        assertNotNull(benCode);
        assertNotEquals(annCode, benCode);
    }

    @Test
    public void signOutFailsPendingReportsAndSendsNoMore() throws Exception {
        signIn("Ann");
        gpgs.completeAchievement("achievement_1", 1);
        gpgs.completeAchievement("achievement_2", 2);
        gpgs.completeAchievement("raw_id", 3);
        assertEquals(3, queued());

        gpgs.signOut();
        // Signing out empties the pending list at once, not on the next looper turn.
        assertEquals(0, queued());
        idle();
        assertEquals(0, queued());
        assertFalse(gpgs.isLoggedIn());

        // Only the report in flight reached the service.
        signIn("Ann");
        assertArrayEquals(new String[] {"PLACEHOLDER_ACHIEVEMENT_1"}, unlocked());
    }

    @Test
    public void result10001SignsOutForGood() {
        signIn("Ann");
        // An ordinary cancel keeps the player signed in.
        gpgs.onActivityResult(0, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(gpgs.isLoggedIn());

        // This result code signs out at once, and the next start neither reconnects nor fetches a
        // code.
        gpgs.onActivityResult(0, 10001, null);
        assertFalse(gpgs.isLoggedIn());
        gpgs.onStop();
        gpgs.onStart();
        idle();
        assertFalse(gpgs.isLoggedIn());
        assertNull(gpgs.authCode());
    }

    @Test
    public void reportOfAnEarlierSessionIsDroppedAndTheNewSessionGoesOn() throws Exception {
        signIn("Ann");
        String annId = gpgs.userId();
        gpgs.onStop();
        // The report is made while Ann's session is stopping, so it belongs to that session.
        gpgs.completeAchievement("achievement_1", 1);
        System.setProperty("gpgs.player", "Ben");
        gpgs.onStart();
        // The disconnect runs first, so the result finds Ann's session gone; then Ben connects.
        idle();

        // Ann's report was dropped, and Ben's session still takes new reports. Only achievement_2
        // ends up unlocked.
        assertEquals(0, queued());
        assertTrue(gpgs.isLoggedIn());
        assertNotEquals(annId, gpgs.userId());
        gpgs.completeAchievement("achievement_2", 2);
        idle();
        assertEquals(0, queued());
        assertArrayEquals(new String[] {"PLACEHOLDER_ACHIEVEMENT_2"}, unlocked());
    }

    @Test
    public void aNewerInstanceTakesOverAndTheOlderOneGoesQuiet() throws Exception {
        signIn("Ann");
        // Just building a second instance signs the first one out. Reports to the old instance are
        // not queued.
        JGPGS newer = new JGPGS(activity);
        assertFalse(gpgs.isLoggedIn());
        gpgs.completeAchievement("achievement_1", 1);
        idle();
        assertEquals(0, queued());

        newer.onCreate(null);
        newer.onStart();
        idle();
        assertTrue(newer.isLoggedIn());
        // Destroying the older instance leaves the newer one active.
        gpgs.onDestroy();
        assertTrue(newer.isLoggedIn());
        newer.onDestroy();
    }

    @Test
    public void aStartAndStopDuringADisconnectLeaveTheClientDisconnected() {
        signIn("Ann");
        gpgs.onStop();
        gpgs.onStart();
        // Start and stop both arrive before the disconnect has run, so the client must stay
        // disconnected. A later start on its own connects again.
        gpgs.onStop();
        idle();
        assertFalse(gpgs.isLoggedIn());

        gpgs.onStart();
        idle();
        assertTrue(gpgs.isLoggedIn());
    }

    @Test
    public void failedAuthFetchesRetryWithDoublingDelaysUpToAMinute() {
        // Every fetch is rejected, so each attempt fails and schedules a retry on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            throw new RejectedExecutionException("busy");
        });
        signIn("Ann");
        // The delay doubles from 2000 ms (2000, 4000 ... 32000). The next doubling, 64000, is
        // capped at 60000, and later retries stay at 60000.
        for (long delay : new long[] {2000, 4000, 8000, 16000, 32000, 60000, 60000}) {
            assertEquals(delay, nextTaskDelay());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        }

        // A retry due while stopped fetches nothing; the next start does.
        gpgs.onStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        // The retry that came due while stopped fetched nothing and scheduled nothing more. The
        // next start, with a working executor, fetches the code.
        assertEquals(-1, nextTaskDelay());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gpgs.onStart();
        idle();
        assertNotNull(gpgs.authCode());
    }

    private void signIn(String player) {
        System.setProperty("gpgs.player", player);
        gpgs.signIn();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Runnable> holdFetches() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Returns -1 when nothing is scheduled, since the next task time is zero then. Otherwise it
     * returns the milliseconds from now until the next task.
     */
    private static long nextTaskDelay() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    private int queued() throws Exception {
        // Reads the private pending-report list of the instance under test.
        Field requests = JGPGS.class.getDeclaredField("mAchievementRequests");
        requests.setAccessible(true);
        return ((Collection<?>) requests.get(gpgs)).size();
    }

    /** The unlocked ids the achievements screen is opened with. */
    private String[] unlocked() {
        gpgs.showAchievements();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        String[] ids = screen.getStringArrayExtra("unlocked");
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Searches only the "fenvolia" tag for a message containing the given text.
     */
    private static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fenvolia")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
