package hh;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter: Kotlin's Intrinsics under its shrunken name (a areEqual, e checkNotNullExpressionValue,
 * f checkNotNullParameter, n stringPlus).
 */
public final class k_2 {
    private k_2() {
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void e(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void f(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static String n(String self, Object other) {
        return Intrinsics.stringPlus(self, other);
    }
}
