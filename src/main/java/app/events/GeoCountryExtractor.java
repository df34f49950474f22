package app.events;

import com.permutive.android.event.api.model.GeoIspInformation;

import functions.Function1;

import runtime.Intrinsics;
import runtime.LambdaFunction;

/**
 * Reads the country from Geo/ISP data. A null country drops the marked entry from the event.
 */
final class GeoCountryExtractor extends LambdaFunction<Object> implements Function1<GeoIspInformation, Object> {
    public static final GeoCountryExtractor instance = new GeoCountryExtractor();

    GeoCountryExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(GeoIspInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getCountry();
    }
}
