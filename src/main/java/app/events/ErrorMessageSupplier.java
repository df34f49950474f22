/*
 * Supplies the fixed message that ProcessedEventsHandler passes to the logger when the
 * processed-event stream fails; one shared instance serves every call.
 */
package app.events;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class ErrorMessageSupplier extends Lambda<String> implements Function0<String> {
    public static final ErrorMessageSupplier INSTANCE = new ErrorMessageSupplier();

    ErrorMessageSupplier() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Exception while processing events";
    }
}
