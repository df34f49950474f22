package engine;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Applies the same StringsKt.trim transform that fetched scripts get.
 */
final class ScriptTrimmer extends Lambda<String> implements Function1<String, String> {
    /**
     * Holds no state, so one shared instance serves every caller, including the
     * WorkspaceScriptProvider constructor.
     */
    public static final ScriptTrimmer INSTANCE = new ScriptTrimmer();

    ScriptTrimmer() {
        super(1);
    }

    @Override
    public final String invoke(String it) {
        // trim drops leading and trailing whitespace; toString turns the returned CharSequence
        // back into a String.
        return StringsKt.trim(it).toString();
    }
}
