package app.events;

import com.permutive.android.event.api.model.WatsonInformation;

import io.reactivex.Single;

/**
 * Looks up Watson information for one URL and returns a single result per call.
 */
public interface WatsonSource {

    /**
     * Retrieves Watson information.
     *
     * @param urlBase url to request the information for.
     * @return Watson information
     */
    Single<WatsonInformation> fetchWatsonInformation(String urlBase);
}
