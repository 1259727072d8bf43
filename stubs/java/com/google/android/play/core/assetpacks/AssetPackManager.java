// Stand-in for Play Asset Delivery's AssetPackManager. The store is a local folder (system property
// pad.store, default stubs/pad_store) with one folder per pack. fetch copies a pack from it into the
// app's storage on a background thread and reports PENDING, DOWNLOADING, TRANSFERRING and COMPLETED
// to the listeners on the main thread; a pack the store lacks fails with PACK_UNAVAILABLE. On a
// metered network a pack larger than pad.store.wifiOnlyBytes (default 4096) waits for Wi-Fi until
// showConfirmationDialog is answered with Use mobile data. pad.store.metered (true or false) overrides
// what the ConnectivityManager says; pad.store.stepMillis (default 100) paces the progress steps.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps pack progress in this object and in the app's files rather than in the Play service, so a
 * new process sees a pack only as COMPLETED from disk, NOT_INSTALLED or FAILED, and an interrupted
 * copy starts over instead of resuming.
 */
public final class AssetPackManager {
    private static final String TAG = "AssetPackStore";
    private static final int STEPS = 8;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "asset-pack-store");
        thread.setDaemon(true);
        return thread;
    });
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    // Main thread only: the last state of each pack this process fetched.
    private final Map<String, AssetPackState> states = new HashMap<>();
    // The running download of each pack; the worker stops a download that is no longer listed.
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private int nextDownload;
    private boolean mobileDataAllowed;

    AssetPackManager(Context context) {
        this.context = context;
    }

    boolean belongsTo(Context application) {
        return context == application;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike the library's tasks, this task is already complete when it is returned.
     */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> result = new HashMap<>();
        for (String pack : packNames) result.put(pack, stateOf(pack));
        return answered(new AssetPackStates(result));
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        Map<String, AssetPackState> result = new HashMap<>();
        for (String pack : packNames) result.put(pack, request(pack));
        return answered(new AssetPackStates(result));
    }

    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> result = new HashMap<>();
        for (String pack : packNames) {
            AssetPackState state = stateOf(pack);
            if (downloads.remove(pack) != null) {
                state = publish(new AssetPackState(pack, AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR,
                        state.bytesDownloaded(), state.totalBytesToDownload(), state.transferProgressPercentage()));
            }
            result.put(pack, state);
        }
        return new AssetPackStates(result);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File assets = new File(installFolder(packName), "assets");
        return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
    }

    /** Asks whether the packs waiting for Wi-Fi may use mobile data; answers the dialog's result code. */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        TaskCompletionSource<Integer> answer = new TaskCompletionSource<>();
        List<String> waiting = new ArrayList<>();
        long bytes = 0L;
        for (AssetPackState state : states.values()) {
            if (state.status() != AssetPackStatus.WAITING_FOR_WIFI) continue;
            waiting.add(state.name());
            bytes += state.totalBytesToDownload() - state.bytesDownloaded();
        }
        if (waiting.isEmpty()) {
            answer.setException(new AssetPackException(AssetPackErrorCode.CONFIRMATION_NOT_REQUIRED,
                    "No asset pack is waiting for confirmation"));
            return answer.getTask();
        }
        // The dialog is built here with its own text, whereas in the library the confirmation
        // screen belongs to Play.
        new AlertDialog.Builder(activity)
                .setTitle("Download over mobile data?")
                .setMessage("The app's files (" + Formatter.formatShortFileSize(activity, bytes)
                        + ") wait for Wi-Fi. Downloading them now may use mobile data.")
                .setPositiveButton("Use mobile data", (dialog, which) -> {
                    mobileDataAllowed = true;
                    for (String pack : waiting) request(pack);
                    answer.trySetResult(Activity.RESULT_OK);
                })
                .setNegativeButton("Cancel", (dialog, which) -> answer.trySetResult(Activity.RESULT_CANCELED))
                .setOnDismissListener(dialog -> answer.trySetResult(Activity.RESULT_CANCELED))
                .show();
        return answer.getTask();
    }

    private AssetPackState stateOf(String pack) {
        if (getPackLocation(pack) != null) {
            long size = sizeOf(installFolder(pack));
            return new AssetPackState(pack, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100);
        }
        AssetPackState known = states.get(pack);
        if (known != null) return known;
        File source = storeFolder(pack);
        return source.isDirectory()
                ? new AssetPackState(pack, AssetPackStatus.NOT_INSTALLED, AssetPackErrorCode.NO_ERROR, 0L, sizeOf(source), 0)
                : failed(pack, AssetPackErrorCode.PACK_UNAVAILABLE);
    }

    /** Starts a download unless the pack is installed, already under way, or must wait for Wi-Fi. */
    private AssetPackState request(String pack) {
        AssetPackState state = stateOf(pack);
        switch (state.status()) {
            case AssetPackStatus.COMPLETED:
            case AssetPackStatus.PENDING:
            case AssetPackStatus.DOWNLOADING:
            case AssetPackStatus.TRANSFERRING:
                return state;
            default:
                break;
        }
        File source = storeFolder(pack);
        if (!source.isDirectory()) return publish(failed(pack, AssetPackErrorCode.PACK_UNAVAILABLE));
        long size = sizeOf(source);
        // This size threshold and the metered check alone decide the wait, and one approval lasts
        // for this manager's lifetime. For example, with the 4096 default on a metered network, a
        // 5000-byte pack waits and a 4000-byte pack starts at once.
        if (size > Long.getLong("pad.store.wifiOnlyBytes", 4096L) && !mobileDataAllowed && isMetered()) {
            if (state.status() == AssetPackStatus.WAITING_FOR_WIFI) return state;
            return publish(new AssetPackState(pack, AssetPackStatus.WAITING_FOR_WIFI, AssetPackErrorCode.NO_ERROR, 0L, size, 0));
        }
        int id = ++nextDownload;
        downloads.put(pack, id);
        worker.execute(() -> download(pack, id, source, size));
        return publish(new AssetPackState(pack, AssetPackStatus.PENDING, AssetPackErrorCode.NO_ERROR, 0L, size, 0));
    }

    private boolean isMetered() {
        String forced = System.getProperty("pad.store.metered", "");
        if (!forced.isEmpty()) return Boolean.parseBoolean(forced);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        return connectivity != null && connectivity.isActiveNetworkMetered();
    }

    /** Worker thread: store to cache (DOWNLOADING), cache to the pack's folder (TRANSFERRING). */
    private void download(String pack, int id, File source, long size) {
        File cache = new File(context.getCacheDir(), "assetpacks/" + pack);
        File part = new File(context.getFilesDir(), "assetpacks/" + pack + ".part");
        // Progress is paced by stepMillis and the chunk size rather than by a network. A single
        // 10000-byte file uses chunks of (10000 + 7) / 8 = 1250 bytes, giving about eight
        // DOWNLOADING and eight TRANSFERRING reports.
        long chunk = Math.max(1L, (size + STEPS - 1) / STEPS);
        try {
            delete(cache);
            delete(part);
            copy(source, cache, new long[1], chunk, pack, id, copied ->
                    new AssetPackState(pack, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, copied, size, 0));
            copy(cache, new File(part, "assets"), new long[1], chunk, pack, id, copied ->
                    new AssetPackState(pack, AssetPackStatus.TRANSFERRING, AssetPackErrorCode.NO_ERROR, size, size,
                            (int) (copied * 100 / Math.max(1L, size))));
            delete(cache);
            main.post(() -> install(pack, id, part, size));
        } catch (IOException e) {
            Log.e(TAG, "Download of " + pack + " failed", e);
            delete(cache);
            delete(part);
            main.post(() -> {
                if (downloads.remove(pack, id)) publish(failed(pack, AssetPackErrorCode.NETWORK_ERROR));
            });
        } catch (InterruptedException | IllegalStateException stopped) {
            delete(cache);
            delete(part);
        }
    }

    private void install(String pack, int id, File part, long size) {
        if (!downloads.remove(pack, id)) {
            delete(part);
            return;
        }
        File target = installFolder(pack);
        delete(target);
        if (!part.renameTo(target)) {
            publish(failed(pack, AssetPackErrorCode.INTERNAL_ERROR));
            return;
        }
        publish(new AssetPackState(pack, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100));
    }

    private interface Step {
        AssetPackState at(long copied);
    }

    /** Copies a folder chunk by chunk, pausing and reporting after each chunk; stops once canceled. */
    private void copy(File from, File to, long[] copied, long chunk, String pack, int id, Step step)
            throws IOException, InterruptedException {
        if (from.isDirectory()) {
            File[] children = from.listFiles();
            if (children == null) throw new IOException("Cannot list " + from);
            Arrays.sort(children);
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("Cannot create " + to);
            for (File child : children) copy(child, new File(to, child.getName()), copied, chunk, pack, id, step);
            return;
        }
        byte[] buffer = new byte[(int) chunk];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                copied[0] += read;
                Thread.sleep(Long.getLong("pad.store.stepMillis", 100L));
                if (!Integer.valueOf(id).equals(downloads.get(pack))) throw new IllegalStateException("canceled");
                AssetPackState state = step.at(copied[0]);
                main.post(() -> {
                    if (Integer.valueOf(id).equals(downloads.get(pack))) publish(state);
                });
            }
        }
    }

    /** Records the state now and tells the listeners on a later main-thread message, in order. */
    private AssetPackState publish(AssetPackState state) {
        AssetPackState previous = states.put(state.name(), state);
        if (previous == null || previous.status() != state.status()) Log.i(TAG, state.toString());
        main.post(() -> {
            for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) listener.onStateUpdate(state);
        });
        return state;
    }

    private File storeFolder(String pack) {
        File store = new File(System.getProperty("pad.store", "stubs/pad_store"));
        return pack.isEmpty() || pack.contains("/") || pack.startsWith(".") ? new File(store, ".missing") : new File(store, pack);
    }

    private File installFolder(String pack) {
        return new File(context.getFilesDir(), "assetpacks/" + pack);
    }

    private static AssetPackState failed(String pack, int errorCode) {
        return new AssetPackState(pack, AssetPackStatus.FAILED, errorCode, 0L, 0L, 0);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0L;
        long size = 0L;
        for (File child : children) size += sizeOf(child);
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    private static <T> Task<T> answered(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(value);
        return source.getTask();
    }
}
