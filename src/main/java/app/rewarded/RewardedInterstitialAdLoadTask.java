/*
 * Runnable that loads an ad for one ad unit. run() builds a tg0 from the stored context and ad
 * unit id, then calls j with the request returned by adRequestSupplier.a() and the stored
 * callback. The request is obtained only when run() executes, not at construction.
 */
package app.rewarded;

import android.content.Context;

import com.google.android.gms.internal.ads.pd0;
import com.google.android.gms.internal.ads.tg0;

import y7.h_2;

public final class RewardedInterstitialAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final h_2 adRequestSupplier;
    public final AdLoadCallback callback;

    public RewardedInterstitialAdLoadTask(
            Context context,
            String adUnitId,
            h_2 adRequestSupplier,
            AdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequestSupplier = adRequestSupplier;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            new tg0(context, adUnitId).j(adRequestSupplier.a(), callback);
        } catch (IllegalStateException e) {
            // An IllegalStateException from building or loading is passed to pd0.c(context).b with
            // a label string instead of leaving run(); any other exception still propagates.
            pd0.c(context).b(e, "RewardedInterstitialAd.load");
        }
    }
}
