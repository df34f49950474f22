package y7;

import android.os.Bundle;

/**
 * Stand-in for the ads SDK's ad request (the ad service can't be had here): holds the request's
 * extras; a() gives the request the loader is handed, a copy of them.
 */
public class h_2 {
    private final Bundle extras;

    public h_2(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public Bundle a() {
        return new Bundle(extras);
    }
}
