/*
 * Holds one process-wide instance, made by the first g() call from that call's package name and a
 * copy of its bundle; later calls return it unchanged. Most methods record or read in-memory state
 * under the instance lock. u() copies the default parameters, overlays the given ones, adds origin
 * and name under "_o" and "_n", and drops events while x(false) is in force. b() yields strictly
 * increasing values, even across equal clock readings.
 */
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.measurement.MeasurementClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the measurement service's client (the analytics backend can't be had here). It
 * keeps in memory what it is given: the user id, logged events with the default parameters,
 * screens, user properties, conditional properties, default parameters and consent.
 */
public final class t2_2 {
    private static t2_2 instance;

    private final Context context;
    private final Bundle config;
    private final String packageName;
    private final String appInstanceId = UUID.randomUUID().toString();
    private final List<Bundle> events = new ArrayList<>();
    private final Map<String, Bundle> conditionalProperties = new LinkedHashMap<>();
    private final Map<String, Object> userProperties = new LinkedHashMap<>();
    private final Bundle defaultParameters = new Bundle();
    private final Bundle consent = new Bundle();
    private final Bundle consentDefaults = new Bundle();
    private MeasurementClient client;
    private String userId;
    private String screenName;
    private String screenClass;
    private boolean collectionEnabled = true;
    private long lastTimestamp;

    private t2_2(Context context, String packageName, Bundle config) {
        this.context = context;
        this.packageName = packageName;
        this.config = config == null ? new Bundle() : new Bundle(config);
    }

    public static synchronized t2_2 g(Context context, String productName, String packageName,
            String packageVersion, Bundle bundle) {
        if (instance == null) {
            instance = new t2_2(context, packageName, bundle);
        }
        return instance;
    }

    public synchronized MeasurementClient A() {
        if (client == null) {
            client = new MeasurementClient(this);
        }
        return client;
    }

    public synchronized void C(String id) {
        userId = id;
    }

    public synchronized void u(String origin, String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Bundle event = new Bundle(defaultParameters);
        if (params != null) {
            event.putAll(params);
        }
        event.putString("_o", origin);
        event.putString("_n", name);
        events.add(event);
    }

    public synchronized void I(String name) {
        screenName = name;
    }

    public synchronized long b() {
        lastTimestamp = Math.max(System.nanoTime(), lastTimestamp + 1);
        return lastTimestamp;
    }

    public String L() {
        return appInstanceId;
    }

    public String P() {
        return config.getString("google_app_id");
    }

    public synchronized List<Bundle> h(String name, String packageName) {
        List<Bundle> found = new ArrayList<>();
        for (Map.Entry<String, Bundle> entry : conditionalProperties.entrySet()) {
            if (name == null || entry.getKey().startsWith(name)) {
                found.add(new Bundle(entry.getValue()));
            }
        }
        return found;
    }

    public synchronized String Q() {
        return screenClass;
    }

    public synchronized String R() {
        return screenName;
    }

    public String S() {
        return packageName != null ? packageName : context.getPackageName();
    }

    public int a(String name) {
        return 25;
    }

    /** The user properties whose name starts with the prefix (all for an empty one). */
    public synchronized Map<String, Object> i(String origin, String prefix, boolean internal) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            if (prefix == null || entry.getKey().startsWith(prefix)) {
                found.put(entry.getKey(), entry.getValue());
            }
        }
        return found;
    }

    public synchronized void E(String name, String packageName, Bundle bundle) {
        conditionalProperties.put(name, new Bundle(bundle));
    }

    public synchronized Bundle c(Bundle bundle, boolean copy) {
        if (bundle != null) {
            defaultParameters.putAll(bundle);
        }
        return copy ? new Bundle(defaultParameters) : null;
    }

    public synchronized void m(Bundle bundle) {
        consent.putAll(bundle);
    }

    public synchronized void B(Bundle bundle) {
        consentDefaults.putAll(bundle);
    }

    public synchronized void l(Activity activity, String name, String cls) {
        screenName = name;
        screenClass = cls != null ? cls : activity.getClass().getCanonicalName();
    }

    public synchronized void w(String origin, String name, Object value, boolean fromApp) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public synchronized void x(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized List<Bundle> events() {
        return new ArrayList<>(events);
    }

    public synchronized String userId() {
        return userId;
    }

    public synchronized Bundle consent() {
        return new Bundle(consent);
    }
}
