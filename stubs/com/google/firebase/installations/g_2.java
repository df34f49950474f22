package com.google.firebase.installations;

/**
 * Stand-in for the installations token result of the Firebase SDK (a sign-in service not had
 * here): the token and its timestamps.
 */
public abstract class g_2 {
    public abstract String getToken();

    public abstract long getTokenExpirationTimestamp();

    public abstract long getTokenCreationTimestamp();
}
