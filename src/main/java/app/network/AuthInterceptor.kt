/*
 * Rewrites every outgoing request with four fixed headers before passing it down the chain.
 */
package app.network

import app.storage.UserAgentProvider
import context.PlatformProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the API key, the user agent, the platform and the host app's package to every request.
 */
class AuthInterceptor(
    private val userAgentProvider: UserAgentProvider,
    private val platformProvider: PlatformProvider,
    private val apiKey: String,
    private val packageName: String
) : Interceptor {

    /**
     * header() replaces any value of the same name already on the request, so these four always
     * override ones set earlier; the user agent and platform are read again for every request.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request()
                .newBuilder()
                .header("X-API-Key", apiKey)
                .header("User-Agent", userAgentProvider.userAgent())
                .header("X-Platform", platformProvider.platform())
                .header("X-Package-Name", packageName)
                .build()
        )
}
