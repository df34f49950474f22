/*
 * One-argument function that wraps a string with Maybe.just; getScriptFromCache uses its shared
 * instance to turn a cached script into a one-element Maybe.
 */
package engine;

import io.reactivex.Maybe;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ScriptFlowableMapper extends Lambda<Maybe<String>> implements Function1<String, Maybe<String>> {
    public static final ScriptFlowableMapper INSTANCE = new ScriptFlowableMapper();

    ScriptFlowableMapper() {
        super(1);
    }

    @Override
    public final Maybe<String> invoke(String it) {
        return Maybe.just(it);
    }
}
