/*
 * Reads a whole asset into a string once, at construction, so later getJsonString calls never open
 * the asset again.
 */
package com.qualetra.sdk.json;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a JSON text file from the app's assets when constructed; a missing file throws.
 */
public class JSONAssetReader {
    private final String jsonString;

    public JSONAssetReader(AssetManager assets, String path) throws IOException {
        // Try-with-resources closes the asset stream even when a read throws, and the IOException
        // leaves the constructor.
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Bytes are gathered first and decoded once as UTF-8, so a multi-byte character split
            // across two 4096-byte reads still decodes whole.
            jsonString = out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public String getJsonString() {
        return jsonString;
    }
}
