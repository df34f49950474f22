/*
 * Throwable that wraps a cause; getLocalizedMessage puts a fixed label before the stored context,
 * while getMessage keeps Throwable's default taken from the cause.
 */
package engine;

import kotlin.jvm.internal.Intrinsics;

public final class EngineException extends Throwable {
    private final String context;

    public EngineException(String context, Throwable throwable) {
        super(throwable);
        this.context = context;
    }

    @Override
    public String getLocalizedMessage() {
        return Intrinsics.stringPlus("Engine Execution error - context: ", this.context);
    }
}
