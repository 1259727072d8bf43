// Stand-in for Play Asset Delivery's AssetPackStateUpdateListener: told each state change of a pack.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
