/*
 * Runs the app interactively under Robolectric as a JUnit test. It starts the local loopback
 * servers, restores the data saved by the last run, launches the manifest's launcher activity, and
 * reads commands from standard input on a daemon thread. The main loop polls the command queue
 * every 10 ms and ticks each time: the main looper advances by the real time elapsed, activities
 * the app started are launched, finishing ones are closed, and new SurfaceViews get a surface.
 * Commands act on the topmost visible window. Quit, or the end of input, closes every activity and
 * copies the data directory back for the next start.
 */
package com.qualetra.zgs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * One run of the app in a Robolectric sandbox: the launcher activity from the manifest, then each
 * activity it starts, with the main looper in real time. Started by Launcher, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {
    /**
     * The reader thread also queues this word when input ends, so closing stdin stops the session
     * just as typing quit does.
     */
    private static final String QUIT = "quit";
    /** The app's storage between starts, as a device keeps it; without it the start is a first launch. */
    private static final Path SAVED_DATA = Path.of("target/app-data");
    /** How long each media file plays: Robolectric's MediaPlayer decodes nothing, it only keeps time. */
    private static final int MEDIA_DURATION_MS = 5000;

    /**
     * Started activities with the top at the head: push adds the newest and peek returns the one
     * on screen.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Filled by the stdin thread and drained by the main loop, so every UI action happens on the
     * test thread.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * Readers whose surfaces went to SurfaceViews, kept so they can be closed when the session
     * ends.
     */
    private final List<ImageReader> surfaces = new ArrayList<>();
    /**
     * The nanoTime up to which the looper has been advanced; tick moves it by whole milliseconds
     * only, so fractions carry over.
     */
    private long lastTick;

    @Test
    public void run() throws Exception {
        // Frames come as the real time passes; an unpaused choreographer moves the clock at each frame.
        ShadowChoreographer.setPaused(true);
        ShadowLog.stream = System.out;
        com.qualetra.gateway.IncubationGatewayServer.start();
        loopback.AppboyServer.start();
        loopback.MessageApiServer.start();
        // Alarms fire, and their broadcasts reach the manifest's receivers, as the looper's clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        // Reading stdin blocks, so it runs on its own daemon thread, which does not keep the JVM
        // alive after run returns.
        Thread reader = new Thread(this::readCommands, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        Application app = RuntimeEnvironment.getApplication();
        // The host's network is Wi-Fi (Robolectric's default is mobile data); -Dpad.store.metered=true
        // makes the asset pack store treat it as metered.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher intent is limited to this package, and the first matching activity is
        // taken; with none, get(0) throws and the session does not start.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, launchers.get(0).activityInfo.name);
        System.out.println("host: starting " + main.getComponent().getClassName());
        // Restores the data directory saved by the last session; on a first run SAVED_DATA is
        // missing and nothing is copied.
        copyTree(SAVED_DATA, app.getDataDir().toPath());
        lastTick = System.nanoTime();
        launch(main);
        // Runs 50 ms of real time so the first activity can do its initial work before any command
        // is read.
        settle();

        while (true) {
            // The 10 ms timeout sets the tick rate while no command arrives, so the app keeps
            // running in real time between commands.
            String line = commands.poll(10, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) continue;
            String[] words = line.trim().split("\\s+");
            // A blank line splits into one empty word and is skipped without an echo.
            if (words[0].isEmpty()) continue;
            System.out.println("host> " + line.trim());
            if (words[0].equals(QUIT)) break;
            try {
                // A bad or failing command, e.g. tap with a coordinate missing, only prints its
                // exception, and the session goes on.
                command(words);
            } catch (RuntimeException e) {
                System.out.println("host: " + words[0] + " failed: " + e);
            }
            // Each command is followed by 50 ms of running time so its effects show before the
            // next one.
            settle();
        }
        while (!stack.isEmpty()) finish(stack.peek());
        shadowOf(Looper.getMainLooper()).idle();
        surfaces.forEach(ImageReader::close);
        // Saved after the activities closed, so anything they wrote while closing is kept for the
        // next start.
        copyTree(app.getDataDir().toPath(), SAVED_DATA);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // A missing source, as on a first launch, copies nothing.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Keeps the relative layout, e.g. from/a/b.xml goes to to/a/b.xml; Files.walk
                // lists a directory before its contents, so each directory exists before files are
                // copied into it.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void readCommands() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) commands.add(line);
        } catch (Exception e) {
            System.out.println("host: stdin: " + e);
        }
        // Queued whether input ended normally or failed, so the main loop ends in both cases.
        commands.add(QUIT);
    }

    private void command(String[] words) throws RuntimeException {
        switch (words[0]) {
            case "wait":
                // Seconds as a decimal, e.g. "wait 1.5" runs 1500 ms of real time.
                runFor((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "tap":
                // A tap is a 60 ms hold at the given screen point.
                touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]), 60);
                break;
            case "hold":
                touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Long.parseLong(words[3]));
                break;
            case "back":
                View root = topWindow();
                long now = SystemClock.uptimeMillis();
                // Down and up go to the topmost window with the same timestamps, so a dialog on
                // top gets back before the activity under it.
                root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                break;
            case "screen":
                System.out.println("screen: " + topWindow().getClass().getSimpleName() + " of " + describeTop());
                print(topWindow(), "  ");
                break;
            case "shot":
                // Writes a PNG of the top window to the given path.
                shot(words[1]);
                break;
            default:
                System.out.println("host: unknown command " + words[0] + " (wait, tap, hold, back, screen, shot, quit)");
        }
    }

    /** Advances the looper by the real time that passed and follows the activities it started. */
    private void tick() {
        long now = System.nanoTime();
        // Only whole milliseconds advance lastTick: e.g. 7.6 ms elapsed moves the looper 7 ms and
        // leaves 0.6 ms for the next tick.
        long elapsed = (now - lastTick) / 1_000_000;
        if (elapsed > 0) {
            lastTick += elapsed * 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        } else {
            // With under a millisecond gone, the looper still runs whatever is due now, without
            // moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
        follow();
        // Surfaces go only to the top activity's window, after follow has settled which activity
        // that is.
        if (!stack.isEmpty()) giveSurfaces(stack.peek().get().getWindow().getDecorView());
    }

    /**
     * Robolectric's SurfaceView holder has no surface; the host gives each SurfaceView (GL views
     * aside) a valid one and tells its callbacks, as a window would, so video can play on it.
     */
    private void giveSurfaces(View view) {
        if (view instanceof SurfaceView && !(view instanceof GLSurfaceView)) {
            ShadowSurfaceView shadow = Shadow.extract(view);
            ShadowSurfaceView.FakeSurfaceHolder fake = shadow.getFakeSurfaceHolder();
            // A holder already replaced is a HostSurfaceHolder, so each SurfaceView is given one
            // surface across repeated ticks.
            if (!(fake instanceof HostSurfaceHolder)) {
                // A 16 by 16 private-format reader with two images exists only to back a real
                // Surface; nothing here reads its frames.
                ImageReader buffers = ImageReader.newInstance(16, 16, ImageFormat.PRIVATE, 2);
                surfaces.add(buffers);
                HostSurfaceHolder holder = new HostSurfaceHolder(buffers.getSurface());
                try {
                    // Swaps the shadow's private holder field by reflection; if the field is
                    // missing, the session fails with IllegalStateException.
                    Field field = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
                    field.setAccessible(true);
                    field.set(shadow, holder);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // Callbacks registered on the old holder move to the new one and are told the
                // surface exists, as a window would report on attach.
                for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
                    holder.addCallback(callback);
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) giveSurfaces(group.getChildAt(i));
        }
    }

    private static final class HostSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface;

        HostSurfaceHolder(Surface surface) {
            this.surface = surface;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    /**
     * Sleeps 5 ms between ticks; an interrupt ends the wait early and leaves the interrupt flag
     * set.
     */
    private void runFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            tick();
        }
    }

    private void settle() {
        runFor(50);
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) launch(next);
        // Iterates over a copy because finish removes entries from the stack.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == stack.peek();
                finish(controller);
                // When the top one finished, the activity below comes back with restart then
                // resume, since it was stopped when covered.
                if (wasTop && !stack.isEmpty()) stack.peek().restart().resume();
            }
        }
    }

    private void launch(Intent intent) {
        // An intent without a component, such as an implicit one, is only reported, not resolved.
        if (intent.getComponent() == null) {
            System.out.println("host: no activity here handles " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("host: " + e);
            return;
        }
        // CLEAR_TASK closes every open activity first; otherwise the current top is paused and
        // stopped, as when a new activity covers it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) finish(stack.peek());
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        System.out.println("host: activity " + type.getName());
        // setup takes the activity through create, start and resume, so it is on screen before the
        // next tick.
        stack.push(Robolectric.buildActivity(type, intent).setup());
        // The app's clock starts once the activity is up: the time the sandbox took to create it
        // (class loading) is not played back to the activity's timers at once.
        lastTick = System.nanoTime();
    }

    private void finish(ActivityController<? extends Activity> controller) {
        stack.remove(controller);
        controller.close();
        System.out.println("host: closed " + controller.get().getClass().getName());
    }

    private String describeTop() {
        return stack.isEmpty() ? "no activity" : stack.peek().get().getClass().getName();
    }

    @SuppressWarnings("unchecked")
    private View topWindow() {
        try {
            // WindowManagerGlobal keeps the attached root views in a private list; reading it by
            // reflection lets dialogs and other windows count, not only activity windows.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = (List<View>) views.get(WindowManagerGlobal.getInstance());
            // Searches from the last added root, so the newest eligible window wins.
            for (int i = roots.size() - 1; i >= 0; i--) {
                View root = roots.get(i);
                if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && ownedByLiveActivity(root)) return root;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // With no matching root this falls back to the top activity's decor view; with an empty
        // stack peek returns null and this throws.
        return stack.peek().get().getWindow().getDecorView();
    }

    private boolean ownedByLiveActivity(View root) {
        android.content.Context context = root.getContext();
        // Unwraps context wrappers until an Activity or a plain context is reached.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        // A window not owned by any activity counts as live; an activity's window counts only when
        // that activity is the top of the stack.
        return !(context instanceof Activity) || (!stack.isEmpty() && context == stack.peek().get());
    }

    private void touch(float x, float y, long millis) {
        View root = topWindow();
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        float localX = x - origin[0];
        // Commands give screen coordinates; subtracting the root's screen origin makes them local,
        // e.g. a tap at 200,300 on a window at 40,100 lands at 160,200.
        float localY = y - origin[1];
        long down = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, localX, localY, 0);
        root.dispatchTouchEvent(press);
        press.recycle();
        // The looper keeps running in real time during the hold, so long-press and timer work
        // fires as it would on a device.
        runFor(millis);
        // The up keeps the press's down time, so the views see one gesture.
        MotionEvent release = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, localX, localY, 0);
        root.dispatchTouchEvent(release);
        release.recycle();
    }

    private void print(View view, String indent) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        String bounds = "[" + at[0] + "," + at[1] + " " + (at[0] + view.getWidth()) + "," + (at[1] + view.getHeight()) + "]";
        if (view instanceof Button) {
            System.out.println(indent + "button \"" + ((Button) view).getText() + "\" " + bounds + (view.isEnabled() ? "" : " disabled"));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + "text \"" + text + "\" " + bounds);
        } else if (view instanceof ImageView) {
            CharSequence label = view.getContentDescription();
            System.out.println(indent + "image" + (label == null ? "" : " \"" + label + "\"") + " " + bounds);
        } else if (!(view instanceof ViewGroup) || !view.getClass().getName().startsWith("android.")) {
            System.out.println(indent + "view " + view.getClass().getSimpleName() + " " + bounds);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the listing is flat rather than nested.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private void shot(String file) {
        View root = topWindow();
        // Math.max(1, ...) keeps a window not yet laid out from asking for a zero-size bitmap,
        // which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("host: wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
