package gh;

import kotlin.jvm.functions.Function0;

/**
 * Adapter: Kotlin's Function0 under its shrunken name; implementors override a(), which invoke()
 * hands on to.
 */
public interface a_2<R> extends Function0<R> {
    R a();

    @Override
    default R invoke() {
        return a();
    }
}
