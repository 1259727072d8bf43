/*
 * Carries the user returned by the gateway's register and login replies: an outer holder wraps one
 * nested User, which holds a platform user id and password, and both are read through plain
 * getters.
 */
package com.qualetra.sdk.incubationplugin;

/**
 * The gateway's answer to register and login: the user the game plays as.
 */
public class UserCredentials {
    private User user;

    public UserCredentials(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private String platformUserId;
        private String password;

        public User(String platformUserId, String password) {
            this.platformUserId = platformUserId;
            this.password = password;
        }

        public String getPlatformUserId() {
            return platformUserId;
        }

        public String getPassword() {
            return password;
        }
    }
}
