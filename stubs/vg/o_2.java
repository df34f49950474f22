package vg;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Adapter: Kotlin's CollectionsKt under its shrunken name (e listOf, k emptyList, t
 * collectionSizeOrDefault, C asSequence, D chunked, O joinToString$default, R plus, e0 toSet, r
 * throwCountOverflow, s throwIndexOverflow).
 */
public final class o_2 {
    private o_2() {
    }

    public static <T> List<T> e(T element) {
        return CollectionsKt.listOf(element);
    }

    public static <T> List<T> k() {
        return CollectionsKt.emptyList();
    }

    public static <T> int t(Iterable<? extends T> iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }

    public static <T> Sequence<T> C(Iterable<? extends T> iterable) {
        return CollectionsKt.asSequence(iterable);
    }

    public static <T> List<List<T>> D(Iterable<? extends T> iterable, int size) {
        return CollectionsKt.chunked(iterable, size);
    }

    /** joinToString with Kotlin's defaults for the arguments whose bit is set in mask. */
    public static <T> String O(Iterable<? extends T> iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated,
            Function1<? super T, ? extends CharSequence> transform, int mask, Object marker) {
        return collections.CollectionsKt.joinToString$default(iterable, separator, prefix, postfix, limit,
                truncated, transform, mask, marker);
    }

    public static <T> List<T> R(Collection<? extends T> collection, Iterable<? extends T> elements) {
        return CollectionsKt.plus(collection, elements);
    }

    public static <T> Set<T> e0(Iterable<? extends T> iterable) {
        return CollectionsKt.toSet(iterable);
    }

    public static void r() {
        CollectionsKt.throwCountOverflow();
    }

    public static void s() {
        CollectionsKt.throwIndexOverflow();
    }
}
