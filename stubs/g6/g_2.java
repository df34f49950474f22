package g6;

import arrow.core.PredefKt;

/**
 * Adapter: Arrow's PredefKt under its shrunken name (a identity), as a Java static that Kotlin can
 * call too.
 */
public final class g_2 {
    private g_2() {
    }

    public static <A> A a(A value) {
        return PredefKt.identity(value);
    }
}
