/*
 * Shared, stateless function that returns the categories of a non-null WatsonInformation
 * unchanged. PropertyEnricher uses it when a property's value equals the EventProperties Watson
 * categories constant.
 */
package app.events;

import com.permutive.android.event.api.model.WatsonInformation;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WatsonCategoryExtractor extends Lambda<Object> implements Function1<WatsonInformation, Object> {
    public static final WatsonCategoryExtractor instance = new WatsonCategoryExtractor();

    WatsonCategoryExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(WatsonInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getCategories();
    }
}
