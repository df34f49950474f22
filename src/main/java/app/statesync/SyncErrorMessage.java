/*
 * Supplies the fixed message that the state sync flow hands to its network error handler, as one
 * shared instance.
 */
package app.statesync;

import kotlin.jvm.functions.Function0;

final class SyncErrorMessage implements Function0<String> {
    public static final SyncErrorMessage INSTANCE = new SyncErrorMessage();

    SyncErrorMessage() {
    }

    @Override
    public String invoke() {
        return "Error synchronising state";
    }
}
