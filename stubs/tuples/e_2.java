package tuples;

import arrow.core.Option;

/**
 * Adapter: Arrow's Option under the shrunken name tuples.e_2; the parent of the None and Some
 * wrappers g6.d_2 and g6.h_2.
 */
public abstract class e_2<A> extends g6.e_2<A> {
    protected e_2(Option<A> option) {
        super(option);
    }
}
