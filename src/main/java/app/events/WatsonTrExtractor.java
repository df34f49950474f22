/*
 * Shared, stateless function for PropertyEnricher's Watson TR constant. It reads the categories of
 * a WatsonInformation as WatsonTR items and returns their labels as a list.
 */
package app.events;

import com.permutive.android.event.api.model.WatsonInformation;
import com.permutive.android.event.api.model.WatsonTR;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

final class WatsonTrExtractor extends Lambda<Object> implements Function1<WatsonInformation, Object> {
    public static final WatsonTrExtractor instance = new WatsonTrExtractor();

    WatsonTrExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(WatsonInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Iterable<WatsonTR> iterable = it.getCategories();
        ArrayList list;
        // Null categories give null, so the property is dropped. Categories that all lack labels
        // give an empty list, and that list is kept.
        if (iterable == null) {
            list = null;
        } else {
            list = new ArrayList();

            for (WatsonTR tr : iterable) {
                String value = tr.getLabel();
                // Null labels are skipped, so the list can be shorter than its input.
                if (value != null) {
                    list.add(value);
                }
            }
        }

        return list;
    }
}
