package tuples;

import kotlin.jvm.functions.Function0;

/**
 * Adapter: Arrow's OptionKt under the shrunken name tuples.f_2 (a getOrElse, c toOption); hands on
 * to g6.f_2.
 */
public final class f_2 {
    private f_2() {
    }

    public static <T> T a(g6.e_2<? extends T> option, Function0<? extends T> defaultValue) {
        return g6.f_2.a(option, defaultValue);
    }

    public static <T> e_2<T> c(T value) {
        return g6.f_2.c(value);
    }
}
