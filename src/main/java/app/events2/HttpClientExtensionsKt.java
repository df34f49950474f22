package app.events2;

import hh.Intrinsics;

import okhttp3.OkHttpClient;

public final class HttpClientExtensionsKt {
    public static final OkHttpClient.Builder configureBuilder(OkHttpClient.Builder $this$configureBuilder) {
        Intrinsics.f($this$configureBuilder, "<this>");
        // Only null-checks the builder and returns it unchanged; no settings are added.
        return $this$configureBuilder;
    }
}
