/*
 * Drives PadStartupCoordinator end to end in a Robolectric game activity that is built but never
 * created. Each test sets up the network type and the optional played-cinematic marker, then calls
 * launch. It then steps the main looper and reads the window's views until the coordinator hands
 * the list of extracted casket paths to the caskets callback. Views are found by walking the decor
 * view tree and matching shown text, button labels or content descriptions. The store location and
 * step property are JVM-wide system properties, so tearDown clears them and destroys the
 * coordinator after every test.
 */
package com.qualetra.zgs.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualetra.zgs.ZGIActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PadStartupCoordinatorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Null until the coordinator delivers the casket paths through caskets::set. Tests poll it to
     * know delivery finished.
     */
    private final AtomicReference<List<String>> caskets = new AtomicReference<>();
    private ActivityController<ZGIActivity> controller;
    private ZGIActivity activity;
    private PadStartupCoordinator coordinator;

    @Before
    public void setUp() {
        System.setProperty("pad.store.stepMillis", "0");
        // Every media source reports a 5000 ms duration and no preparation delay, so the cinematic
        // can be prepared and played under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The coordinator runs in a game activity that is attached but not created, so the activity's
        // own start-up does not run beside it.
        controller = Robolectric.buildActivity(ZGIActivity.class);
        activity = controller.get();
        // Wi-Fi is the default, so only the metered test meets the mobile-data prompts.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Every test calls launch, so coordinator is set by the time this runs.
        coordinator.destroy();
        System.clearProperty("pad.store.stepMillis");
        System.clearProperty("pad.store");
    }

    @Test
    public void firstLaunchFetchesThePacksDuringTheLogoAndAHoldSkipsToTheGame() throws Exception {
        // Frames come only as the test moves the clock, so a touch lasts as long as the test holds it.
        ShadowChoreographer.setPaused(true);
        launch();
        assertTrue(visible("Qualetra"));
        pump(() -> text().contains("Hold to skip"));
        // A 60 ms hold is too short to skip, while 1100 ms skips past the logo to the game logo.
        hold(60);
        assertTrue(visible("Qualetra"));
        hold(1100);
        assertTrue(visible("Game logo"));
        pump(() -> caskets.get() != null);
        List<String> names = new ArrayList<>();
        for (String path : caskets.get()) {
            assertTrue(new File(path).isFile());
            names.add(new File(path).getName());
        }
        // The order is core_pack's caskets first, then the rest as listed, and each path must be a
        // real file.
        assertEquals(List.of("core.casket", "ui.casket", "audio.casket", "world_a.casket", "world_b.casket"), names);
    }

    @Test
    public void laterLaunchSkipsLogoAndCinematic() throws Exception {
        cinematicPlayedBefore();
        launch();
        assertTrue(visible("Game logo"));
        assertFalse(visible("Qualetra"));
        pump(() -> caskets.get() != null);
        assertEquals(5, caskets.get().size());
    }

    @Test
    public void aPackMissingFromTheStoreFailsWithItsReasonAndRetryCompletesOnceItIsBack() throws Exception {
        Path store = temp.newFolder("store").toPath();
        // The temporary store holds only core_pack, so the other pack is missing when the
        // coordinator looks.
        copy(Path.of("stubs/pad_store/core_pack"), store.resolve("core_pack"));
        System.setProperty("pad.store", store.toString());
        cinematicPlayedBefore();
        launch();
        pump(() -> text().equals("Download failed (-2): game files not available"));
        View retry = button("Retry");
        copy(Path.of("stubs/pad_store/world_pack"), store.resolve("world_pack"));
        // Retry runs only after world_pack is copied in, so this fetch finds every pack.
        retry.performClick();
        pump(() -> caskets.get() != null);
        assertEquals(5, caskets.get().size());
    }

    @Test
    public void aMeteredNetworkWaitsForWifiUntilMobileDataIsConfirmed() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        cinematicPlayedBefore();
        launch();
        pump(() -> text().startsWith("Waiting for Wi-Fi"));
        assertNotNull(button("Use mobile data"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download over mobile data?", shadowOf(prompt).getTitle().toString());
        // Accepting the first prompt does not start the download. A second, different dialog must
        // appear and be accepted before caskets arrive.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirmation != prompt && confirmation.isShowing());
        assertNull(caskets.get());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(() -> caskets.get() != null);
        assertEquals(5, caskets.get().size());
    }

    private void launch() {
        // start() runs before the activity is made visible and onResume() after it. The final idle
        // runs everything posted so far, so the first screen is in place before the test asserts.
        coordinator = new PadStartupCoordinator(activity, caskets::set);
        coordinator.start();
        controller.visible();
        coordinator.onResume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void network(int type) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void cinematicPlayedBefore() throws IOException {
        // assertTrue also fails if the marker file already existed. With the marker in place,
        // launch skips straight to the game logo.
        assertTrue(new File(activity.getNoBackupFilesDir(), "intro_cinematic_played_v1").createNewFile());
    }

    /** Runs the main looper, advancing its clock slowly, until the condition holds. */
    private static void pump(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 2 ms of looper time, about 2 s in all. Each real sleep gives work
        // on other threads time to run between rounds. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void hold(long millis) {
        View screen = activity.findViewById(android.R.id.content);
        // Both events share this down time, so they form one gesture. The looper clock moves by
        // millis between them, and that is all the hold lasts.
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private String text() {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // getClass() == TextView.class matches plain TextViews only, so button labels never
            // count as the screen's text. The first shown one in tree order wins, and an empty
            // string means none is shown.
            if (view.getClass() == TextView.class && view.isShown()) return ((TextView) view).getText().toString();
        }
        return "";
    }

    private View button(String label) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof android.widget.Button && view.isShown() && ((TextView) view).getText().toString().equals(label)) return view;
        }
        // Throws rather than returning null, so a missing button fails the test at the point of
        // lookup.
        throw new AssertionError("no button " + label);
    }

    private boolean visible(String description) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // String.valueOf turns a null description into "null", so views without one never
            // match a real description.
            if (view.isShown() && description.contentEquals(String.valueOf(view.getContentDescription()))) return true;
        }
        return false;
    }

    /**
     * Collects the tree depth-first, each parent before its children, into out.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so directories exist before
            // their files are copied. Files.copy throws if a target already exists.
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
    }
}
