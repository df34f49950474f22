package app.storage;

import com.permutive.android.common.model.RequestError;

import tuples.f_2;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

/**
 * Wraps an already parsed RequestError so the chain can carry it on. It is stateless, so INSTANCE
 * is shared.
 */
final class ErrorWrapper extends Lambda<f6.a_2<Object, ? extends RequestError>> implements
        Function1<RequestError, f6.a_2<Object, ? extends RequestError>> {

    public static final ErrorWrapper INSTANCE = new ErrorWrapper();

    ErrorWrapper() {
        super(1);
    }

    @Override
    public final f6.a_2<Object, RequestError> invoke(RequestError it) {
        return f_2.c(it);
    }
}
