// Stand-in for Play Games' Players API: a plain stand-in answering with the local player of the
// account the client is connected with.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    Players() {}

    public Player getCurrentPlayer(GoogleApiClient client) {
        return LocalPlayers.current(client);
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return LocalPlayers.current(client).getPlayerId();
    }
}
