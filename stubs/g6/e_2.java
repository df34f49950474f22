package g6;

import arrow.core.Option;
import arrow.core.Some;

import kotlin.jvm.functions.Function1;

/**
 * Adapter: Arrow's Option under its shrunken name (a filter, b flatMap, c map, e orNull). Option is
 * sealed, so this wraps a real Option and hands each call on to it; the values are d_2 (None) and
 * h_2 (Some).
 */
public abstract class e_2<A> implements f6.a_2<Object, A> {
    protected final Option<A> option;

    protected e_2(Option<A> option) {
        this.option = option;
    }

    public final e_2<A> a(Function1<? super A, Boolean> predicate) {
        return of(option.filter(predicate));
    }

    public final <B> e_2<B> b(final Function1<? super A, ? extends f6.a_2<Object, ? extends B>> f) {
        return of(option.<B>flatMap(value -> ((e_2<? extends B>) f.invoke(value)).option));
    }

    public final <B> e_2<B> c(Function1<? super A, ? extends B> f) {
        return of(option.map(f));
    }

    public final A e() {
        return option.orNull();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof e_2 && option.equals(((e_2<?>) other).option);
    }

    @Override
    public int hashCode() {
        return option.hashCode();
    }

    @Override
    public String toString() {
        return option.toString();
    }

    /** Wraps a real Option: Some as h_2, None as d_2. */
    @SuppressWarnings("unchecked")
    static <T> tuples.e_2<T> of(Option<? extends T> option) {
        if (option instanceof Some) {
            return new h_2<T>(((Some<? extends T>) option).getT());
        }
        return (tuples.e_2<T>) d_2.INSTANCE;
    }
}
