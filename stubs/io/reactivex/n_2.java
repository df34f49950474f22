package io.reactivex;

/**
 * Adapter: RxJava's Maybe factories under Maybe's shrunken name (g empty). Maybe values come out of
 * final operators, so the name is used only for this static call.
 */
public final class n_2 {
    private n_2() {
    }

    public static <T> Maybe<T> g() {
        return Maybe.empty();
    }
}
