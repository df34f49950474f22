/*
 * Returns the given OkHttpClient.Builder unchanged after checking that it is not null, setting no
 * options on it.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

public final class HttpClientExtensionsKt {
    public static final OkHttpClient.Builder configureBuilder(OkHttpClient.Builder builder) {
        Intrinsics.checkNotNullParameter(builder, "<this>");
        return builder;
    }
}
