/*
 * Zero-argument function returning a fixed error message; its shared instance goes to the network
 * error handling in WorkspaceScriptProvider.fetchScript.
 */
package engine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DefaultErrorMessage extends Lambda<String> implements Function0<String> {
    public static final DefaultErrorMessage INSTANCE = new DefaultErrorMessage();

    DefaultErrorMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Error retrieving script";
    }
}
