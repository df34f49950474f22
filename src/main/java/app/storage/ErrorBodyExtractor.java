/*
 * Wraps a Retrofit response's error body in an Option and yields an empty Option when errorBody()
 * returns null; toPermutiveError uses it as its first flatMap step.
 */
package app.storage;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import okhttp3.ResponseBody;

import retrofit2.Response;
import arrow.Kind;
import arrow.core.ForOption;
import arrow.core.OptionKt;

final class ErrorBodyExtractor extends Lambda<Kind<ForOption, ? extends ResponseBody>> implements
        Function1<Response<?>, Kind<ForOption, ? extends ResponseBody>> {

    /**
     * One shared instance, which is enough because the function keeps no state.
     */
    public static final ErrorBodyExtractor INSTANCE = new ErrorBodyExtractor();

    ErrorBodyExtractor() {
        super(1);
    }

    @Override
    public final Kind<ForOption, ResponseBody> invoke(Response<?> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // A response with no error body gives an empty Option, which ends the chain early.
        return OptionKt.toOption(it.errorBody());
    }
}
