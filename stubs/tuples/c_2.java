package tuples;

import arrow.core.NonFatalKt;

/**
 * Adapter: Arrow's NonFatalKt under the shrunken name tuples.c_2 (a NonFatal).
 */
public final class c_2 {
    private c_2() {
    }

    public static boolean a(Throwable throwable) {
        return NonFatalKt.NonFatal(throwable);
    }
}
