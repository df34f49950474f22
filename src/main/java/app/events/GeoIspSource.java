package app.events;

import com.permutive.android.event.api.model.GeoIspInformation;

import io.reactivex.Single;

/**
 * Abstracts the source of geo and ISP information so that callers do not depend on how it is
 * fetched.
 */
public interface GeoIspSource {

    /**
     * Retrieves geo and ISP information.
     *
     * @return geo and ISP information
     */
    Single<GeoIspInformation> fetchGeoIspInformation();
}
