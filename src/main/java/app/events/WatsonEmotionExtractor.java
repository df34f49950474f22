/*
 * Shared, stateless function that returns the document-level emotion from a WatsonInformation, for
 * properties matching PropertyEnricher's Watson emotion constant.
 */
package app.events;

import com.permutive.android.event.api.model.WatsonEmotion;
import com.permutive.android.event.api.model.WatsonInformation;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WatsonEmotionExtractor extends Lambda<Object> implements Function1<WatsonInformation, Object> {
    public static final WatsonEmotionExtractor instance = new WatsonEmotionExtractor();

    WatsonEmotionExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(WatsonInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        WatsonEmotion emotion = it.getEmotion();
        // Stays null when either the emotion or its document is missing, so PropertyEnricher
        // leaves the property out instead of failing.
        WatsonEmotion.Emotion result = null;
        if (emotion != null) {
            WatsonEmotion.Document document = emotion.getDocument();
            if (document != null) {
                result = document.getEmotion();
            }
        }

        return result;
    }
}
