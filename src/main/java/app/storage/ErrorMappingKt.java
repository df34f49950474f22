/*
 * Turns a failure into a RequestException only when it is an HttpException whose error body parses
 * into a RequestError through the given Moshi adapter. Each step (response, error body, parse,
 * null check, wrap) yields an Option, so an empty result at any step makes the method return the
 * original throwable unchanged. Non-HTTP throwables pass straight through.
 */
package app.storage;

import com.permutive.android.common.model.RequestError;
import com.squareup.moshi.JsonAdapter;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.InputStream;

import okhttp3.ResponseBody;

import okio.Okio;

import retrofit2.HttpException;
import arrow.Kind;
import arrow.core.Either;
import arrow.core.ForOption;
import arrow.core.NonFatalKt;
import arrow.core.OptionKt;

public final class ErrorMappingKt {

    public static final Throwable toPermutiveError(final Throwable throwable, final JsonAdapter<RequestError> errorAdapter) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(errorAdapter, "errorAdapter");

        // Local parser that captures errorAdapter and turns a parse failure into an empty Option
        // instead of throwing.
        class BodyParser extends Lambda<Kind<ForOption, ? extends RequestError>>
                implements Function1<ResponseBody, Kind<ForOption, ? extends RequestError>> {
            BodyParser() {
                super(1);
            }

            @Override
            public final Kind<ForOption, RequestError> invoke(ResponseBody it) {
                Intrinsics.checkNotNullParameter(it, "it");
                Either result;
                try {
                    InputStream inputStreamByteStream = it.byteStream();
                    Intrinsics.checkNotNullExpressionValue(inputStreamByteStream, "it.byteStream()");
                    // fromJson can return null, so a Right may hold null; ErrorWrapper later turns
                    // that into an empty Option.
                    result = Either.Companion.right(errorAdapter.fromJson(Okio.buffer(Okio.source(inputStreamByteStream))));
                } catch (Throwable e) {
                    // Only non-fatal errors become a failed result; the rest propagate.
                    if (!NonFatalKt.NonFatal(e)) {
                        throw rethrow(e);
                    }
                    // A non-fatal failure such as malformed JSON or an I/O error during reading
                    // ends up here and becomes an empty Option, so the caller falls back to the
                    // original throwable.
                    result = Either.Companion.left(e);
                }
                return result.toOption();
            }

            // Rethrows any throwable without having to declare it.
            @SuppressWarnings("unchecked")
            private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                // Generics are erased, so the cast never fails and a checked throwable escapes
                // even though invoke does not declare it.
                throw (E) thrown;
            }
        }

        // Example: an HttpException with code 404 and a parseable body gives RequestException(404,
        // parsed error); if the body is absent or unparseable, the same HttpException comes back.
        return throwable instanceof HttpException
                ? OptionKt.getOrElse(OptionKt.toOption(((HttpException) throwable).response())
                .flatMap(ErrorBodyExtractor.INSTANCE)
                .flatMap(new BodyParser())
                .flatMap(ErrorWrapper.INSTANCE)
                .map(new Function1<RequestError, RequestException>() {
                    @Override
                    public final RequestException invoke(RequestError it) {
                        Intrinsics.checkNotNullParameter(it, "it");
                        // The status code comes from the original exception, not from the parsed
                        // body.
                        return new RequestException(((HttpException) throwable).code(), it);
                    }
                }),
                new Function0<Throwable>() {
                    @Override
                    public final Throwable invoke() {
                        // Fallback used whenever any step in the chain is empty.
                        return throwable;
                    }
                })
                : throwable;
    }
}
