/*
 * Shared, stateless function that reads the Watson timeout in seconds from SdkConfiguration.
 * PropertyEnricher passes it to cachedSource to bound the Watson fetch.
 */
package app.events;

import com.permutive.android.config.api.model.SdkConfiguration;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WatsonTimeoutSelector extends Lambda<Integer> implements Function1<SdkConfiguration, Integer> {
    public static final WatsonTimeoutSelector instance = new WatsonTimeoutSelector();

    WatsonTimeoutSelector() {
        super(1);
    }

    @Override
    public final Integer invoke(SdkConfiguration it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // A negative value skips the Watson fetch altogether.
        return it.getWatsonTimeoutSeconds();
    }
}
