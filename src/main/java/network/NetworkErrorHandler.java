/*
 * Declares the transformers that network streams compose in. The Single transformers keep the
 * value type as it is. The Completable transformer serves requests with no result value.
 */
package network;

import io.reactivex.CompletableTransformer;
import io.reactivex.SingleTransformer;
import kotlin.jvm.functions.Function0;

/**
 * Transformers that log and report the errors of network calls and, when asked, retry them.
 * errorMessageFunc gives the message logged with an error.
 */
public interface NetworkErrorHandler {
    <T> SingleTransformer<T, T> applyCompletableErrorHandling(boolean retryAndBackoff, Function0<String> errorMessageFunc);

    /**
     * Retries with a default message.
     */
    <T> SingleTransformer<T, T> applyDefaultObservableErrorHandling();

    /**
     * Used on Completables. ErrorPublisher passes false here and afterwards turns any remaining
     * error into completion itself.
     */
    CompletableTransformer applyObservableErrorHandling(boolean retryAndBackoff, Function0<String> errorMessageFunc);
}
