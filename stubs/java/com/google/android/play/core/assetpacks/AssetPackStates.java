// Stand-in for Play Asset Delivery's AssetPackStates: the states of the packs a request named.
package com.google.android.play.core.assetpacks;

import java.util.Collections;
import java.util.Map;

public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = Collections.unmodifiableMap(packStates);
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
