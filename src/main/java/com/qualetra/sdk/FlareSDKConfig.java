package com.qualetra.sdk;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qualetra.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The parsed SDK configuration: top-level settings, and one object per plugin under "plugins". In
 * the staging environment the keys of the top-level "staging" object replace the top-level ones.
 */
public class FlareSDKConfig {
    private static final String LOG_TAG = "FlareSDKConfig";
    private static final String KEY_PLUGINS = "plugins";
    private static final String KEY_STAGING = "staging";
    private static final String KEY_PLUGIN_ENABLED = "enabled";

    private final Map<String, Object> settings = new HashMap<>();

    @SuppressWarnings("unchecked")
    public FlareSDKConfig(Application application, String configJson, boolean stagingEnvironment) {
        Map<String, Object> root = null;
        try {
            root = configJson == null ? null : new Gson().fromJson(configJson, Map.class);
        } catch (JsonParseException e) {
            Logger.error(LOG_TAG, "Configuration is not a JSON object", e);
        }
        if (root != null) {
            settings.putAll(root);
            if (stagingEnvironment && root.get(KEY_STAGING) instanceof Map) {
                settings.putAll((Map<String, Object>) root.get(KEY_STAGING));
            }
        }
    }

    /**
     * Null when the key is missing or its value is not a string.
     */
    public String getStringSetting(String key) {
        Object value = settings.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * A plugin is enabled only when its object exists and sets "enabled" to true.
     */
    public boolean isPluginEnabled(String pluginName) {
        Map<String, Object> pluginConfig = configForPlugin(pluginName);
        return pluginConfig != null && FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_PLUGIN_ENABLED);
    }

    /**
     * The plugin's own object, or null when it has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> configForPlugin(String pluginName) {
        Object plugins = settings.get(KEY_PLUGINS);
        if (!(plugins instanceof Map)) {
            return null;
        }
        Object pluginConfig = ((Map<String, Object>) plugins).get(pluginName);
        return pluginConfig instanceof Map ? (Map<String, Object>) pluginConfig : null;
    }
}
