package app.events;

import com.permutive.android.event.api.WatsonApi;
import com.permutive.android.event.api.model.WatsonInformation;

import hh.k_2;

import io.reactivex.Single;

public final class WatsonSourceImpl implements WatsonSource {
    private final WatsonApi watsonApi;

    public WatsonSourceImpl(WatsonApi api) {
        k_2.f(api, "api");
        watsonApi = api;
    }

    /**
     * The second argument is always true, and callers cannot change it. The request is subscribed
     * on the IO scheduler, off the caller's thread.
     */
    public Single<WatsonInformation> fetchWatsonInformation(String url) {
        k_2.f(url, "url");
        Single result = watsonApi.getWatsonInformation(url, true)
                .subscribeOn(qg.a_2.c());
        k_2.e(result, "api.getWatsonInformation\u2026scribeOn(Schedulers.io())");
        return result;
    }
}
