package app.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Replaces the cache headers of responses, so they may be cached for MAX_AGE_SECONDS whatever
 * the server said.
 */
object OverrideCacheInterceptor : Interceptor {
    private const val MAX_AGE_SECONDS = 300

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request())
            .newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$MAX_AGE_SECONDS")
            .build()
}
