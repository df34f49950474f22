/*
 * Shared, stateless function that returns the document-level sentiment of a WatsonInformation, for
 * PropertyEnricher's Watson sentiment constant.
 */
package app.events;

import com.permutive.android.event.api.model.WatsonInformation;
import com.permutive.android.event.api.model.WatsonSentiment;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WatsonSentimentExtractor extends Lambda<Object> implements Function1<WatsonInformation, Object> {
    public static final WatsonSentimentExtractor instance = new WatsonSentimentExtractor();

    WatsonSentimentExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(WatsonInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        WatsonSentiment sentiment = it.getSentiment();
        // A missing sentiment gives null, so the property is dropped instead of causing a failure.
        return sentiment == null ? null : sentiment.getDocument();
    }
}
