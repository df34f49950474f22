package app.storage;

import com.permutive.android.common.model.RequestError;
import com.squareup.moshi.JsonAdapter;

import tuples.c_2;
import tuples.f_2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.InputStream;

import okhttp3.ResponseBody;

import okio.Okio;

import retrofit2.HttpException;

public final class ErrorMappingKt {

    /**
     * Non-HTTP throwables are returned unchanged. For an HttpException the chain goes response,
     * then error body, then parsed RequestError, then RequestException carrying the HTTP code.
     */
    public static final Throwable toPermutiveError(final Throwable $this$toPermutiveError, final JsonAdapter<RequestError> errorAdapter) {
        Intrinsics.checkNotNullParameter($this$toPermutiveError, "<this>");
        Intrinsics.checkNotNullParameter(errorAdapter, "errorAdapter");

        // Parses an error body with errorAdapter, turning non-fatal parse failures into a failed
        // result instead of an exception.
        class BodyParser extends Lambda<f6.a_2<Object, ? extends RequestError>>
                implements Function1<ResponseBody, f6.a_2<Object, ? extends RequestError>> {
            BodyParser() {
                super(1);
            }

            @Override
            public final f6.a_2<Object, RequestError> invoke(ResponseBody it) {
                Intrinsics.checkNotNullParameter(it, "it");
                JsonAdapter jsonAdapter = errorAdapter;
                g6.a_2 result;
                try {
                    g6.a_2.a_3 companion = g6.a_2.a;
                    InputStream inputStreamByteStream = it.byteStream();
                    Intrinsics.checkNotNullExpressionValue(inputStreamByteStream, "it.byteStream()");
                    // The body is read as a stream. Malformed JSON or read errors are caught
                    // below.
                    result = companion.b(jsonAdapter.fromJson(Okio.buffer(Okio.source(inputStreamByteStream))));
                } catch (Throwable e) {
                    // Only non-fatal errors become a failed result; the rest propagate.
                    if (!c_2.a(e)) {
                        throw rethrow(e);
                    }
                    result = g6.a_2.a.a(e);
                }
                return result.c();
            }

            // Rethrows any throwable without having to declare it.
            @SuppressWarnings("unchecked")
            private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                throw (E) thrown;
            }
        }

        return $this$toPermutiveError instanceof HttpException
                ? f_2.a(f_2.c(((HttpException) $this$toPermutiveError).response())
                .b(ErrorBodyExtractor.INSTANCE)
                .b(new BodyParser())
                .b(ErrorWrapper.INSTANCE)
                .c(new Function1<RequestError, RequestException>() {
                    @Override
                    public final RequestException invoke(RequestError it) {
                        Intrinsics.checkNotNullParameter(it, "it");
                        // The status code comes from the original exception, not from the body.
                        return new RequestException(((HttpException) $this$toPermutiveError).code(), it);
                    }
                }),
                new Function0<Throwable>() {
                    @Override
                    public final Throwable invoke() {
                        return $this$toPermutiveError;
                    }
                })
                : $this$toPermutiveError;
    }
}
