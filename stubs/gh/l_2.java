package gh;

import kotlin.jvm.functions.Function1;

/**
 * Adapter: Kotlin's Function1 under its shrunken name.
 */
public interface l_2<P1, R> extends Function1<P1, R> {
}
