package g6;

import arrow.core.Tuple4;

/**
 * Adapter: Arrow's Tuple4 under its shrunken name. Tuple4 is final, so this wraps a real one.
 */
public final class k_2<A, B, C, D> implements f6.a_2<f6.a_2<f6.a_2<f6.a_2<Object, A>, B>, C>, D> {
    private final Tuple4<A, B, C, D> tuple;

    public k_2(A a, B b, C c, D d) {
        this.tuple = new Tuple4<>(a, b, c, d);
    }

    public final A component1() {
        return tuple.component1();
    }

    public final B component2() {
        return tuple.component2();
    }

    public final C component3() {
        return tuple.component3();
    }

    public final D component4() {
        return tuple.component4();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof k_2 && tuple.equals(((k_2<?, ?, ?, ?>) other).tuple);
    }

    @Override
    public int hashCode() {
        return tuple.hashCode();
    }

    @Override
    public String toString() {
        return tuple.toString();
    }
}
