/*
 * Zero-argument function whose shared instance yields an empty Maybe;
 * WorkspaceScriptProvider.getScriptFromCache falls back to it when no script is cached.
 */
package engine;

import io.reactivex.Maybe;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyMaybeSupplier extends Lambda<Maybe<String>> implements Function0<Maybe<String>> {
    public static final EmptyMaybeSupplier INSTANCE = new EmptyMaybeSupplier();

    EmptyMaybeSupplier() {
        super(0);
    }

    @Override
    public final Maybe<String> invoke() {
        return Maybe.empty();
    }
}
