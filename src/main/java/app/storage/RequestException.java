/*
 * Failure that carries an HTTP status code and the parsed RequestError; toPermutiveError builds it
 * from an HttpException.
 */
package app.storage;

import com.permutive.android.common.model.RequestError;

import kotlin.jvm.internal.Intrinsics;

public final class RequestException extends Throwable {
    private final int code;
    private final RequestError error;

    public RequestException(int code, RequestError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        this.code = code;
        this.error = error;
    }

    @Override
    public String getLocalizedMessage() {
        // Example: code 404 gives "Permutive error - code: 404, error: " followed by the error's
        // toString. Throwable.toString uses this text, while getMessage stays null because no
        // message reaches the superclass.
        return "Permutive error - code: " + this.code + ", error: " + this.error;
    }
}
