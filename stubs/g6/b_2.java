package g6;

import arrow.Kind;
import arrow.core.EitherKt;

import kotlin.jvm.functions.Function0;

/**
 * Adapter: Arrow's EitherKt under its shrunken name (b getOrElse).
 */
public final class b_2 {
    private b_2() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <B> B b(a_2<?, ? extends B> either, Function0<? extends B> defaultValue) {
        return (B) EitherKt.getOrElse((Kind) either.either, defaultValue);
    }
}
