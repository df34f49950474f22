/*
 * Sorts HTTP status codes into ranges and adds logging to RxJava Singles. logErrors picks a
 * message by the failure type and status range, and logOnSuccess logs text that the caller builds
 * from the value. Both only add side effects, so the value or error reaching subscribers is
 * unchanged.
 */
package app.storage;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Single;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import logging.Logger;

import retrofit2.HttpException;

public final class ResponseLogKt {
    public static final boolean isSuccessCode(int code) {
        // Half-open range: 200 to 299 are success, and 300 is not.
        return 200 <= code && code < 300;
    }

    public static final boolean isClientError(int code) {
        // 400 to 499; for example 404 is true and 500 is false.
        return 400 <= code && code < 500;
    }

    public static final boolean isServerError(int code) {
        // 500 to 599; 600 or higher falls into no range.
        return 500 <= code && code < 600;
    }

    public static final <T> Single<T> logErrors(Single<T> single,
            final Logger logger,
            final String actionAndResource) {
        Intrinsics.checkNotNullParameter(single, "<this>");
        Intrinsics.checkNotNullParameter(logger, "logger");
        Intrinsics.checkNotNullParameter(actionAndResource, "actionAndResource");
        // doOnError runs the logging and then lets the same error continue to subscribers.
        Single<T> singleOrError = single.doOnError(it -> {
            // HTTP failures are logged at info level without the throwable. Any other failure is
            // logged with its throwable through logger.error.
            if (it instanceof HttpException) {
                int httpCode = ((HttpException) it).code();
                // Trace: 401 gives the workspace id and API key message, 503 gives "server error",
                // and 302 or 600 gives "unknown server error".
                Logger.DefaultImpls.info$default(logger, null, isClientError(httpCode) ? new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return "Error " + actionAndResource + " - please check that your workspace id & API key is correct, or contact customer support (Http error: " + httpCode + ')';
                    }
                } : isServerError(httpCode) ? new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return "Error " + actionAndResource + " - server error (Http error: " + httpCode + ')';
                    }
                } : new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return "Error " + actionAndResource + " - unknown server error (Http error: " + httpCode + ')';
                    }
                }, 1, null);
                // Returns early so HTTP failures never reach logger.error below.
                return;
            }
            // IOException and its subclasses, such as socket timeouts, are reported as "unable to
            // reach servers"; everything else is reported as "unknown".
            logger.error(it, it instanceof IOException ? new Function0<String>() {
                @Override
                public final String invoke() {
                    return "Error " + actionAndResource + " - unable to reach servers";
                }
            } : new Function0<String>() {
                @Override
                public final String invoke() {
                    return "Error " + actionAndResource + " - unknown";
                }
            });
        });
        Intrinsics.checkNotNullExpressionValue(singleOrError, "doOnError {\n        when\u2026nknown\" }\n        }\n    }");
        return singleOrError;
    }

    /**
     * Logs at info level the text that func builds from each success value; func runs only when
     * the logger invokes the Function0.
     */
    public static final <T> Single<T> logOnSuccess(Single<T> single,
            final Logger logger,
            final Function1<? super T, String> func) {
        Intrinsics.checkNotNullParameter(single, "<this>");
        Intrinsics.checkNotNullParameter(logger, "logger");
        Intrinsics.checkNotNullParameter(func, "func");
        Single<T> singleOrError = single.doOnSuccess(t -> {
            Logger.DefaultImpls.info$default(logger, null, new Function0<String>() {
                @Override
                public final String invoke() {
                    return func.invoke(t);
                }
            }, 1, null);
        });
        Intrinsics.checkNotNullExpressionValue(singleOrError, "doOnSuccess {\n        logger.i { func(it) }\n    }");
        return singleOrError;
    }
}
