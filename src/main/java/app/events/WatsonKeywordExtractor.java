/*
 * Shared, stateless function that returns the keywords of a non-null WatsonInformation unchanged.
 * PropertyEnricher uses it when a property's value equals the EventProperties Watson keywords
 * constant.
 */
package app.events;

import com.permutive.android.event.api.model.WatsonInformation;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WatsonKeywordExtractor extends Lambda<Object> implements Function1<WatsonInformation, Object> {
    public static final WatsonKeywordExtractor instance = new WatsonKeywordExtractor();

    WatsonKeywordExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(WatsonInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getKeywords();
    }
}
