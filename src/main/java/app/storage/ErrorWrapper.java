/*
 * Lifts a possibly null RequestError into an Option, so the mapping chain in toPermutiveError
 * never passes null to RequestException.
 */
package app.storage;

import com.permutive.android.common.model.RequestError;


import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;
import arrow.Kind;
import arrow.core.ForOption;
import arrow.core.OptionKt;

final class ErrorWrapper extends Lambda<Kind<ForOption, ? extends RequestError>> implements
        Function1<RequestError, Kind<ForOption, ? extends RequestError>> {

    public static final ErrorWrapper INSTANCE = new ErrorWrapper();

    ErrorWrapper() {
        super(1);
    }

    @Override
    public final Kind<ForOption, RequestError> invoke(RequestError it) {
        // A null argument gives an empty Option and a non-null one gives a present Option.
        return OptionKt.toOption(it);
    }
}
