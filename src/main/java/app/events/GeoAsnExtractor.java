/*
 * Shared, stateless function that returns the ASN from a non-null GeoIspInformation.
 * PropertyEnricher applies it to properties whose value equals the EventProperties geo ASN
 * constant.
 */
package app.events;

import com.permutive.android.event.api.model.GeoIspInformation;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class GeoAsnExtractor extends Lambda<Object> implements Function1<GeoIspInformation, Object> {
    public static final GeoAsnExtractor instance = new GeoAsnExtractor();

    GeoAsnExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(GeoIspInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getAsn();
    }
}
