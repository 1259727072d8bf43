// Part of the Play Games stand-in: the players and unlocked achievements of this device, kept in
// the app's files dir (gpgs/players.properties: account name -> player id, made once;
// gpgs/achievements.properties: player id/achievement id -> unlock time).
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the players and unlocks that the Play Games service holds on its servers in plain
 * properties files on this device instead, so they vanish with the app's data.
 */
final class LocalPlayers {
    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalPlayers() {}

    static synchronized Player current(GoogleApiClient client) {
        String account = client.getAccountName();
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Properties players = load(client.getContext(), "players.properties");
        String playerId = players.getProperty(account);
        if (playerId == null) {
            // Player ids are made at random here rather than issued by the service.
            playerId = "g" + Long.toUnsignedString(RANDOM.nextLong());
            players.setProperty(account, playerId);
            save(client.getContext(), "players.properties", players);
        }
        return new Player(playerId, account);
    }

    /** Returns false when the player had unlocked the achievement before. */
    static synchronized boolean unlock(GoogleApiClient client, String achievementId) {
        String key = current(client).getPlayerId() + "/" + achievementId;
        Properties unlocked = load(client.getContext(), "achievements.properties");
        if (unlocked.containsKey(key)) {
            return false;
        }
        unlocked.setProperty(key, Long.toString(System.currentTimeMillis()));
        save(client.getContext(), "achievements.properties", unlocked);
        return true;
    }

    static synchronized String[] unlocked(GoogleApiClient client) {
        String prefix = current(client).getPlayerId() + "/";
        List<String> ids = new ArrayList<>();
        for (String key : load(client.getContext(), "achievements.properties").stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                ids.add(key.substring(prefix.length()));
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Unlike a real server auth code, no server can exchange this random code for tokens.
     */
    static String newAuthCode() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return android.util.Base64.encodeToString(
            bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }

    private static File file(Context context, String name) {
        return new File(new File(context.getFilesDir(), "gpgs"), name);
    }

    private static Properties load(Context context, String name) {
        Properties properties = new Properties();
        File file = file(context, name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + file, e);
            }
        }
        return properties;
    }

    private static void save(Context context, String name, Properties properties) {
        File file = file(context, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + file, e);
        }
    }
}
