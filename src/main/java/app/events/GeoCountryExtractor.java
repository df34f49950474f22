/*
 * Shared, stateless function that returns the country from a non-null GeoIspInformation.
 * PropertyEnricher uses it for properties whose value equals the EventProperties geo country
 * constant.
 */
package app.events;

import com.permutive.android.event.api.model.GeoIspInformation;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class GeoCountryExtractor extends Lambda<Object> implements Function1<GeoIspInformation, Object> {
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
