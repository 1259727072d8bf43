/*
 * Collects device and app facts into one attribute map for tracking, and tells an optional
 * listener about each change. initialize reads the app's versionName and must succeed before
 * postInitialization, which gathers version, installer, build, UTC offset, CPU and memory values.
 * postInitialization then starts a background advertising-ID lookup and merges the gathered map.
 * The lookup later merges its own entry from a worker thread, which is why updateUserAttributes
 * and the tracking accessors are synchronized on the plugin. Callers poll
 * hasNewTrackingUserAttributes and fetch the map with getTrackingUserAttributes, which records a
 * hash so that the next check reports only later changes.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider {
    private static final String LOG_TAG = "UserAttributesPlugin";
    private IFlareSDKUserAttributesProvider.UserAttributesListener listener;
    /**
     * The shown methods only add or overwrite entries in this map; none of them removes one.
     */
    private final Map<String, Object> userAttributes = new HashMap<>();
    /**
     * Hash recorded at the last getTrackingUserAttributes call. It starts at 0, so the first check
     * is true unless the map's hash happens to be 0.
     */
    private int userAttributesHash;
    private AsyncTask<Void, Void, String> adIdTask;
    private String appVersion;

    public UserAttributesPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config) {
        try {
            // If the package is not found, the warning below is logged and appVersion stays null,
            // which the check after it turns into a false result.
            appVersion = getApplication().getPackageManager()
                .getPackageInfo(getApplication().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
        }

        if (appVersion == null || "".equals(appVersion)) {
            Logger.warn(LOG_TAG, "config param \"appVersion\" could not be determined");
            return false;
        }

        return true;
    }

    public void postInitialization() {
        Map<String, Object> latestUserAttributes = new HashMap<String, Object>();
        latestUserAttributes.put(Attributes.CLIENT_VERSION, appVersion);
        // Android returns null here when no installer is recorded, and the HashMap stores that
        // null value as it is.
        String installerPackageName = getApplication().getPackageManager().getInstallerPackageName(getApplication().getPackageName());
        latestUserAttributes.put(Attributes.INSTALL_SOURCE, installerPackageName);
        latestUserAttributes.put(Attributes.DEVICE_MODEL, Build.MODEL);
        latestUserAttributes.put(Attributes.DEVICE_PLATFORM, "Android");
        latestUserAttributes.put(Attributes.DEVICE_ARCHITECTURE, Build.BOARD);
        latestUserAttributes.put(Attributes.DEVICE_PLATFORM_VERSION,
            Build.VERSION.RELEASE);
        latestUserAttributes.put(Attributes.UTC_OFFSET, getUtcOffsetInMinutes());

        // Hardware values are added before the merge, so they reach the listener in the same
        // notification as the basic attributes.
        this.enrichHardwareInfo(latestUserAttributes);
        // The lookup is asynchronous. Its single-entry update may reach the listener before or
        // after the update below, and the merged map ends up the same either way because the keys
        // differ.
        this.requestAdvertisingId();

        updateUserAttributes(latestUserAttributes);
    }

    private void enrichHardwareInfo(Map<String, Object> latestUserAttributes) {
        // Each probe has its own try, so a failure omits only that probe's key.
        try {
            latestUserAttributes.put(Attributes.DEVICE_CPU_CORES, getDeviceCpuCores());
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "exception while determining cpu cores", e);
        }

        try {
            latestUserAttributes.put(Attributes.DEVICE_MEMORY_KB, getDeviceMemory());
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "exception while determining memory", e);
        }
    }

    @Override
    public void setListener(UserAttributesListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void updateUserAttributes(Map<String, Object> userAttributes) {
        // putAll overwrites the values of keys that are already present.
        this.userAttributes.putAll(userAttributes);

        if (listener != null) {
            // The parameter shadows the field, so the listener gets only this call's entries, not
            // the merged map. It runs on the caller's thread, which can be the advertising-ID
            // worker thread.
            listener.callback(userAttributes);
        }
    }

    public synchronized boolean hasNewTrackingUserAttributes() {
        return FlareSDKUtil.getHashFromMap(this.userAttributes) != this.userAttributesHash;
    }

    public synchronized Map<String, Object> getTrackingUserAttributes() {
        // Returns the internal map itself rather than a copy. Changes a caller makes to it alter
        // the stored state and the next hash comparison.
        this.userAttributesHash = FlareSDKUtil.getHashFromMap(this.userAttributes);
        return this.userAttributes;
    }

    private long getUtcOffsetInMinutes() {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset includes daylight saving at the current instant. For example, 19,800,000 ms
        // converts to 330 minutes and -18,000,000 ms converts to -300.
        long offsetInMillis = timeZone.getOffset(CalendarProvider.now().getTime());
        return TimeUnit.MINUTES.convert(offsetInMillis, TimeUnit.MILLISECONDS);
    }

    private int getDeviceCpuCores() {
        File dir = new File("/sys/devices/system/cpu/");
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Pattern.matches must match the whole name, so cpu0 through cpu7 count as 8
                // cores, while entries such as cpufreq or cpuidle are skipped.
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        });

        // listFiles returns null when the directory cannot be listed. The resulting
        // NullPointerException is caught in enrichHardwareInfo, and the key is left out.
        return files.length;
    }

    private int getDeviceMemory() throws IOException {
        Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
        try (DataInputStream in = new DataInputStream(process.getInputStream())) {
            String line;
            while((line = in.readLine()) != null) {
                if(line.startsWith("MemTotal:")) {
                    // For example, "MemTotal:    3823564 kB" loses its label, spaces and unit to
                    // leave "3823564". Any text that still fails to parse throws
                    // NumberFormatException, which the caller catches.
                    return Integer.valueOf(line.replace("MemTotal:", "").replaceAll(" ","").replace("kB", ""));
                }
            }
        } finally {
            // The child process is destroyed whether the value was found, parsing threw, or the
            // output ended.
            process.destroy();
        }
        // Reached only when the output ends without a MemTotal line; enrichHardwareInfo catches
        // this exception.
        throw new UnsupportedOperationException("/proc/meminfo did not contain the necessary information");
    }

    private static class GetAdvertisingIdTaskParams {
        Context context;
        IAdvertisingIdListener listener;

        GetAdvertisingIdTaskParams(IAdvertisingIdListener listener, Context context) {
            this.context = context;
            this.listener = listener;
        }
    }

    private interface IAdvertisingIdListener {
        public void onResult(String advertisingId);
    }

    private void requestAdvertisingId() {
        createAdvertisingIdTask();
    }

    private void createAdvertisingIdTask() {
        GetAdvertisingIdTask task = new GetAdvertisingIdTask();
        task.execute(new GetAdvertisingIdTaskParams(new IAdvertisingIdListener() {
            @Override
            public void onResult(String advertisingId) {
                // Routes the result through the synchronized merge so that it reaches the listener
                // like any other update.
                updateUserAttributes(Collections.<String,Object>singletonMap(Attributes.ADVERTISING_IDENTIFER, advertisingId));
            }
        }, application));
    }

    private static class GetAdvertisingIdTask extends AsyncTask<GetAdvertisingIdTaskParams, Void, Void> {
        @Override
        protected Void doInBackground(GetAdvertisingIdTaskParams... getAdvertisingIdTaskParams) {
            try {
                // This runs in doInBackground because the call blocks and so must stay off the
                // main thread.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAdvertisingIdTaskParams[0].context);
                // When ad tracking is limited, nothing is reported, and any identifier already
                // stored stays in the map.
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    getAdvertisingIdTaskParams[0].listener.onResult(adInfo.getId());
                }
            } catch(Exception ignored) { }
            return null;
        }
    }

    public static class Attributes {
        public static final String ADVERTISING_IDENTIFER = "advertising_identifier";
        public static final String CLIENT_VERSION = "client_version";
        public static final String INSTALL_SOURCE = "install_source";
        public static final String DEVICE_MODEL = "device_model";
        public static final String DEVICE_PLATFORM = "device_platform";
        public static final String DEVICE_ARCHITECTURE = "device_architecture";
        public static final String DEVICE_PLATFORM_VERSION = "device_platform_version";
        public static final String FLARESDK_VERSION = "flaresdk_version";
        public static final String UTC_OFFSET = "utc_offset";
        public static final String DEVICE_CPU_CORES = "device_cpu_cores";
        public static final String DEVICE_MEMORY_KB = "device_memory_kb";
    }
}
