/*
 * Holds only the given ad unit and request.
 */
package app.rewarded;

import android.os.Bundle;

/**
 * Stand-in for the ads SDK's rewarded interstitial ad: the ad unit and request it was loaded for.
 */
public class a_2 {
    public final String adUnitId;
    public final Bundle request;

    public a_2(String adUnitId, Bundle request) {
        this.adUnitId = adUnitId;
        this.request = request;
    }
}
