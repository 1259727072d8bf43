// Stand-in for Play Games' GamesStatusCodes: a plain stand-in holding the status codes the
// stand-in service answers with beside CommonStatusCodes.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    /** The achievement was unlocked before this request. */
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;

    private GamesStatusCodes() {}
}
