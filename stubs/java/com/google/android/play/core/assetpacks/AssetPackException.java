// Stand-in for Play Asset Delivery's AssetPackException: a failed request with its AssetPackErrorCode.
package com.google.android.play.core.assetpacks;

public final class AssetPackException extends Exception {
    private final int errorCode;

    public AssetPackException(int errorCode, String message) {
        super(message + " (error " + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
