package app.storage;

import tuples.f_2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * First step of the HTTP-error chain. errorBody() is wrapped as is, so the wrapped value may be
 * null.
 */
final class ErrorBodyExtractor extends Lambda<f6.a_2<Object, ? extends ResponseBody>> implements
        Function1<Response<?>, f6.a_2<Object, ? extends ResponseBody>> {

    /**
     * Stateless, so one shared instance serves every call.
     */
    public static final ErrorBodyExtractor INSTANCE = new ErrorBodyExtractor();

    ErrorBodyExtractor() {
        super(1);
    }

    @Override
    public final f6.a_2<Object, ResponseBody> invoke(Response<?> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return f_2.c(it.errorBody());
    }
}
