/*
 * Declares getId, returning j_2 of String, and getToken, whose boolean requests a forced refresh.
 */
package app.installations;

import y9.j_2;

public interface InstallationProvider {
    j_2<String> getId();
    j_2<com.google.firebase.installations.g_2> getToken(boolean forceRefresh);
}
