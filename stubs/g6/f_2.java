package g6;

import arrow.core.OptionKt;

import kotlin.jvm.functions.Function0;

/**
 * Adapter: Arrow's OptionKt under its shrunken name (a getOrElse, c toOption, giving the wrapper).
 */
public final class f_2 {
    private f_2() {
    }

    public static <T> T a(e_2<? extends T> option, Function0<? extends T> defaultValue) {
        return OptionKt.getOrElse(option.option, defaultValue);
    }

    public static <T> tuples.e_2<T> c(T value) {
        return e_2.of(OptionKt.toOption(value));
    }
}
