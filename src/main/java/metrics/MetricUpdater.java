/*
 * A single-method contract for replacing the SdkMetrics snapshot through a function of the current
 * one.
 */
package metrics;

import com.permutive.android.metrics.SdkMetrics;

import kotlin.jvm.functions.Function1;

/**
 * Replaces the current SdkMetrics snapshot with func's result; a null result keeps the snapshot.
 */
public interface MetricUpdater {
    void updateMetrics(Function1<? super SdkMetrics, ? extends SdkMetrics> func);
}
