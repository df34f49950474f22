/*
 * Fetches Watson information for a URL from the API, subscribing the request on the io scheduler.
 */
package app.events;

import com.permutive.android.event.api.WatsonApi;
import com.permutive.android.event.api.model.WatsonInformation;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public final class WatsonSourceImpl implements WatsonSource {
    private final WatsonApi watsonApi;

    public WatsonSourceImpl(WatsonApi api) {
        Intrinsics.checkNotNullParameter(api, "api");
        watsonApi = api;
    }

    public Single<WatsonInformation> fetchWatsonInformation(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // The second argument is fixed to true, and callers of this method cannot change it.
        Single result = watsonApi.getWatsonInformation(url, true)
                .subscribeOn(Schedulers.io());
        Intrinsics.checkNotNullExpressionValue(result, "api.getWatsonInformation\u2026scribeOn(Schedulers.io())");
        return result;
    }
}
