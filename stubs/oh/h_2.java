package oh;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Adapter: Kotlin's SequencesKt under its shrunken name (j filterNot, n mapNotNull, q toList).
 */
public final class h_2 {
    private h_2() {
    }

    public static <T> Sequence<T> j(Sequence<? extends T> sequence, Function1<? super T, Boolean> predicate) {
        return SequencesKt.filterNot(sequence, predicate);
    }

    public static <T, R> Sequence<R> n(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        return SequencesKt.mapNotNull(sequence, transform);
    }

    public static <T> List<T> q(Sequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }
}
