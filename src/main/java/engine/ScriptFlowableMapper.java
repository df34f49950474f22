package engine;

import io.reactivex.Maybe;

/**
 * Wraps a cached script in a Maybe that emits it once.
 */
final class ScriptFlowableMapper extends hh.l_2<Maybe<String>> implements gh.l_2<String, Maybe<String>> {
    public static final ScriptFlowableMapper INSTANCE = new ScriptFlowableMapper();

    ScriptFlowableMapper() {
        super(1);
    }

    @Override
    public final Maybe<String> invoke(String it) {
        return Maybe.just(it);
    }
}
