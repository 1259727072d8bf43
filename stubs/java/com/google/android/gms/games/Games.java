// Stand-in for Play Games' Games entry point: a plain stand-in sign-in service for the local
// player. Unlocks are kept on this device and each server auth code request makes a new random
// code; every call needs a connected client, as the service does.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    /** The action of the achievements screen's intent; its extras name the player and the unlocks. */
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public static final Players Players = new Players();

    public static final Achievements Achievements = new Achievements() {
        @Override
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
            final Status status = LocalPlayers.unlock(client, id)
                ? new Status(CommonStatusCodes.SUCCESS)
                : new Status(GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
            return new ReadyResult<UpdateAchievementResult>(() -> status);
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_ACHIEVEMENTS)
                .putExtra("player_id", LocalPlayers.current(client).getPlayerId())
                .putExtra("unlocked", LocalPlayers.unlocked(client));
        }
    };

    private Games() {}

    public interface GetServerAuthCodeResult extends Result {
        String getCode();
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(
            GoogleApiClient client, String serverClientId) {
        LocalPlayers.current(client);
        final boolean known = serverClientId != null && !serverClientId.isEmpty();
        final Status status = new Status(known ? CommonStatusCodes.SUCCESS : CommonStatusCodes.DEVELOPER_ERROR);
        final String code = known ? LocalPlayers.newAuthCode() : null;
        return new ReadyResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public String getCode() {
                return code;
            }
        });
    }
}
