package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ads SDK's error reporter: logs and keeps each reported failure with where it
 * happened.
 */
public final class pd0 {
    private static final pd0 INSTANCE = new pd0();
    private final List<String> reports = new ArrayList<>();

    public static pd0 c(Context context) {
        return INSTANCE;
    }

    public synchronized void b(Throwable throwable, String where) {
        Log.w("Ads", where, throwable);
        reports.add(where + ": " + throwable.getMessage());
    }

    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }
}
