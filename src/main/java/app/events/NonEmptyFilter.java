/*
 * Predicate for RxJava filter that passes only non-empty event batches; EventPipeline uses the
 * shared instance to skip empty lists before any other work.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

import io.reactivex.functions.Predicate;

final class NonEmptyFilter implements Predicate {
    public static final NonEmptyFilter INSTANCE = new NonEmptyFilter();

    public final boolean isNotEmpty(Collection<entities.EventEntity> events) {
        Intrinsics.checkNotNullParameter(events, "p0");
        return !events.isEmpty();
    }

    @Override
    public boolean test(Object o) {
        return isNotEmpty((Collection) o);
    }
}
