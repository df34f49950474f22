/*
 * Shared, stateless function for PropertyEnricher's Watson LC constant. It reads the entities of a
 * WatsonInformation as WatsonLC items and returns their labels as a list.
 */
package app.events;

import com.permutive.android.event.api.model.WatsonInformation;
import com.permutive.android.event.api.model.WatsonLC;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

final class WatsonLcExtractor extends Lambda<Object> implements Function1<WatsonInformation, Object> {
    public static final WatsonLcExtractor instance = new WatsonLcExtractor();

    WatsonLcExtractor() {
        super(1);
    }

    @Override
    public final Object invoke(WatsonInformation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Iterable<WatsonLC> iterable = it.getEntities();
        ArrayList list;
        // Null entities give null, so the property is dropped. Entities that all lack labels give
        // an empty list, and that list is kept.
        if (iterable == null) {
            list = null;
        } else {
            list = new ArrayList();

            for (WatsonLC lc : iterable) {
                String value = lc.getLabel();
                // Null labels are skipped, so the list can be shorter than its input.
                if (value != null) {
                    list.add(value);
                }
            }
        }

        return list;
    }
}
