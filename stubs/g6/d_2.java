package g6;

import arrow.core.None;
import arrow.core.Option;

/**
 * Adapter: Arrow's None under its shrunken name; one shared instance wraps None.
 */
public final class d_2<A> extends tuples.e_2<A> {
    @SuppressWarnings("rawtypes")
    public static final d_2 INSTANCE = new d_2();

    @SuppressWarnings("unchecked")
    private d_2() {
        super((Option<A>) (Option) None.INSTANCE);
    }
}
