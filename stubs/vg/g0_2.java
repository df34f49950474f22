package vg;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Adapter: Kotlin's MapsKt under its shrunken name (g emptyMap).
 */
public final class g0_2 {
    private g0_2() {
    }

    public static <K, V> Map<K, V> g() {
        return MapsKt.emptyMap();
    }
}
