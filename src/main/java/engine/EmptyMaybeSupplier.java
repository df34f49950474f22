package engine;

import io.reactivex.Maybe;

/**
 * Supplies an empty Maybe for when no script is cached.
 */
final class EmptyMaybeSupplier extends hh.l_2<Maybe<String>> implements gh.a_2<Maybe<String>> {
    public static final EmptyMaybeSupplier INSTANCE = new EmptyMaybeSupplier();

    EmptyMaybeSupplier() {
        super(0);
    }

    @Override
    public final Maybe<String> a() {
        return Maybe.empty();
    }
}
