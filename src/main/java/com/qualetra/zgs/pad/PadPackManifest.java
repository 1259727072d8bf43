/*
 * Reads a bundled JSON asset and builds an immutable lookup from pack name to casket names. load
 * reads the whole file into one string and takes the keys of its "packs" object in sorted order.
 * It then collects each pack's "caskets" array into a set. Any I/O or JSON failure is rethrown as
 * IllegalStateException, so a manifest object exists only if parsing fully succeeded.
 */
package com.qualetra.zgs.pad;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps caskets to their Android asset-pack module, as listed in the bundled
 * asset pack manifest.
 */
final class PadPackManifest {
    /**
     * The path is relative to the APK assets and is opened through AssetManager.
     */
    private static final String ASSET_PATH = "pad/asset_pack_manifest.json";

    private final List<String> packNames;
    /**
     * Each value is an unmodifiable set built in load.
     */
    private final Map<String, Set<String>> casketsByPack;

    private PadPackManifest(List<String> packNames, Map<String, Set<String>> casketsByPack) {
        // Read-only wrappers stop callers from changing the lookup; the backing collections are
        // local to load and not shared.
        this.packNames = Collections.unmodifiableList(packNames);
        this.casketsByPack = Collections.unmodifiableMap(casketsByPack);
    }

    static PadPackManifest load(Context context) {
        // try-with-resources closes the reader and stream even when parsing throws.
        try (InputStream stream = context.getAssets().open(ASSET_PATH);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators. Joining the lines without separators keeps the
                // JSON valid, because line breaks between tokens are only whitespace.
                builder.append(line);
            }
            // A missing "packs" key or a non-object value throws JSONException, which is reported
            // as an IllegalStateException.
            JSONObject packs = new JSONObject(builder.toString()).getJSONObject("packs");
            List<String> packNames = new ArrayList<>();
            Iterator<String> keys = packs.keys();
            while (keys.hasNext()) {
                packNames.add(keys.next());
            }
            // Sorting makes packNames alphabetical regardless of the key order in the JSON object.
            Collections.sort(packNames);

            Map<String, Set<String>> casketsByPack = new HashMap<>();
            for (String packName : packNames) {
                // Every pack needs a "caskets" array; otherwise the whole load fails.
                JSONArray caskets = packs.getJSONObject(packName).getJSONArray("caskets");
                // Duplicate casket names within a pack collapse into one entry.
                Set<String> values = new HashSet<>();
                for (int i = 0; i < caskets.length(); i++) {
                    values.add(caskets.getString(i));
                }
                casketsByPack.put(packName, Collections.unmodifiableSet(values));
            }
            return new PadPackManifest(packNames, casketsByPack);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unable to load " + ASSET_PATH, e);
        }
    }

    List<String> packNames() {
        return packNames;
    }

    Set<String> casketsForPack(String packName) {
        Set<String> caskets = casketsByPack.get(packName);
        // An unknown pack yields an empty set instead of null, so callers can iterate without a
        // check.
        return caskets != null ? caskets : Collections.emptySet();
    }
}
