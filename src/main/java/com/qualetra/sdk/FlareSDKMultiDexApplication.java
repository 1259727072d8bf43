package com.qualetra.sdk;

/**
 * The application base for apps built with more than one dex file; the platform loads the
 * secondary dex files itself (API 21 and up), so it adds nothing to FlareSDKApplication.
 */
public class FlareSDKMultiDexApplication extends FlareSDKApplication {
}
