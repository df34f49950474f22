/*
 * Supplies the fixed error message used when posting legacy state fails. A single shared instance
 * is passed to the network error handling as its message function.
 */
package app.statesync;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class ErrorMessageSupplier extends Lambda<String> implements Function0<String> {

    public static final ErrorMessageSupplier INSTANCE = new ErrorMessageSupplier();

    ErrorMessageSupplier() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Error posting legacy state";
    }
}
