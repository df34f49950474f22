package app.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;

import java.util.List;
import java.util.Map;

/** Provides access to raw measurement functionality. */
public class MeasurementClient {

    /**
     * Every method delegates to this object; this class keeps no state and checks no arguments of
     * its own.
     */
    private final t2_2 measurement;

    /**
     * Create a new measurement client with the provided measurement impl.
     */
    public MeasurementClient(t2_2 measurement) {
        this.measurement = measurement;
    }

    /** Creates a measurement client. */
    public static MeasurementClient create(
            Context context, String productName, String packageName, String packageVersion, Bundle bundle) {
        // Builds the client through t2_2.g and its A() accessor, not through the public
        // constructor.
        return t2_2.g(context, productName, packageName, packageVersion, bundle).A();
    }

    /** Sets the user's id. */
    public void setUserId(String id) {
        this.measurement.C(id);
    }

    /** Logs an event. */
    public void logEvent(String name, String eventName, Bundle bundle) {
        this.measurement.u(name, eventName, bundle);
    }

    /** Sets the current screen name. */
    public void setScreenName(String screenName) {
        this.measurement.I(screenName);
    }

    /** Gets the timestamp. */
    public long getTimestamp() {
        return this.measurement.b();
    }

    /** Returns the app instance id. */
    public String getAppInstanceId() {
        return this.measurement.L();
    }

    /** Returns the app id. */
    public String getGmpAppId() {
        return this.measurement.P();
    }

    /** Gets any conditional user properties. */
    public List<Bundle> getConditionalUserProperties(String name, String packageName) {
        return this.measurement.h(name, packageName);
    }

    /** Gets the current screen class. */
    public String getCurrentScreenClass() {
        return this.measurement.Q();
    }

    /** Gets the current screen name. */
    public String getCurrentScreenName() {
        return this.measurement.R();
    }

    public String getAppId() {
        return this.measurement.S();
    }

    public int getMaxUserProperties(String name) {
        return this.measurement.a(name);
    }

    public Map<String, Object> getUserProperties(String name, String packageName, boolean enabled) {
        return this.measurement.i(name, packageName, enabled);
    }

    /** Sets a conditional user property. */
    public void setConditionalUserProperty(String name, String packageName, Bundle bundle) {
        this.measurement.E(name, packageName, bundle);
    }

    /** Sets default event parameters. */
    public void setDefaultEventParameters(Bundle handlers) {
        // Passes false to the same c() that retrieveDefaultParameters calls with true, and
        // discards the returned Bundle.
        this.measurement.c(handlers, false);
    }

    public Bundle retrieveDefaultParameters(Bundle eventState) {
        // Same call as setDefaultEventParameters but with true, returning the Bundle that c()
        // gives back.
        return this.measurement.c(eventState, true);
    }

    /** Sets the current consent state. */
    public void setConsent(Bundle bundle) {
        this.measurement.m(bundle);
    }

    /** Sets consent defaults. */
    public void setConsentDefaults(Bundle bundle) {
        this.measurement.B(bundle);
    }

    /** Sets the current screen. */
    public void setCurrentScreen(Activity parent, String screenName, String screenClass) {
        this.measurement.l(parent, screenName, screenClass);
    }

    /** Sets a user property. */
    public void setUserProperty(String uniqueId, String appId, Object packageName) {
        // Always passes true as the fourth argument to w(); callers cannot choose that flag.
        this.measurement.w(uniqueId, appId, packageName, true);
    }

    /** Enables or disables data collection. */
    public final void setDataCollectionEnabled(boolean enabled) {
        // Declared final, unlike the other methods, so a subclass cannot override it.
        this.measurement.x(enabled);
    }
}
