package g6;

import arrow.core.Some;

/**
 * Adapter: Arrow's Some under its shrunken name (g getT).
 */
public final class h_2<A> extends tuples.e_2<A> {
    public h_2(A value) {
        super(new Some<A>(value));
    }

    public final A g() {
        return ((Some<A>) option).getT();
    }
}
