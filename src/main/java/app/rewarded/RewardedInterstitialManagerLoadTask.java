/*
 * Does the same work as RewardedInterstitialAdLoadTask, but holds a z7.a_2 whose a() is called
 * inside run() to get the request passed to tg0.j along with the callback.
 */
package app.rewarded;

import android.content.Context;

import com.google.android.gms.internal.ads.pd0;
import com.google.android.gms.internal.ads.tg0;


public final class RewardedInterstitialManagerLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final z7.a_2 adRequest;
    public final AdLoadCallback callback;

    public RewardedInterstitialManagerLoadTask(
            Context context,
            String adUnitId,
            z7.a_2 adRequest,
            AdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            new tg0(context, adUnitId).j(adRequest.a(), callback);
        } catch (IllegalStateException e) {
            // The caught IllegalStateException is reported under this class's own label; any other
            // exception leaves run().
            pd0.c(context).b(e, "RewardedInterstitialAdManager.load");
        }
    }
}
