/*
 * Holds the last identity set by the host and forwards it to a single listener under one fixed
 * tag. Both methods are synchronized, so a registration and a set cannot cross.
 */
package identity;

import app.identity.AliasListener;

/**
 * The identity the host app sets with identify, kept as an alias under its own tag. The registered
 * listener is told of every identity set, and a newly registered listener of the current one.
 */
public final class AliasStore {
    /**
     * The tag of the identity set with identify.
     */
    private static final String TAG = "default";

    /**
     * Only one listener is kept at a time. Registering replaces it, and registering null stops the
     * calls.
     */
    private AliasListener listener;
    private String identity;

    public synchronized void register(AliasListener listener) {
        this.listener = listener;
        if (listener != null && identity != null) {
            listener.onAliasChanged(TAG, identity);
        }
    }

    /**
     * The identity is passed on as given, null included.
     */
    public synchronized void setIdentity(String identity) {
        this.identity = identity;
        if (listener != null) {
            listener.onAliasChanged(TAG, identity);
        }
    }
}
