/*
 * Shared, stateless function that returns the ISP from a non-null GeoIspInformation.
 * PropertyEnricher uses it for properties whose value equals the EventProperties geo ISP constant.
 */
package app.events;

import com.permutive.android.event.api.model.GeoIspInformation;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class GeoIspExtractor extends Lambda<Object> implements Function1<GeoIspInformation, Object> {
    public static final GeoIspExtractor instance = new GeoIspExtractor();

    GeoIspExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(GeoIspInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getIsp();
    }
}
