package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import app.rewarded.a_2;
import y7.f_2;

/**
 * Stand-in for the ads SDK's rewarded interstitial loader (the ad service can't be had here). It
 * refuses a load with no ad unit, as the real loader does, fails a request that asks for it with
 * the extra "fail", and otherwise delivers an ad for the unit and request.
 */
public final class tg0 {
    private final Context context;
    private final String adUnitId;

    public tg0(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Calls back before returning, whereas the ads SDK fetches the ad and calls back later.
     */
    public void j(Bundle request, f_2<? super a_2> callback) {
        if (context == null || adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad unit ID must be set before load.");
        }
        String failure = request.getString("fail");
        if (failure != null) {
            callback.onAdFailedToLoad(failure);
        } else {
            callback.onAdLoaded(new a_2(adUnitId, request));
        }
    }
}
