/*
 * Exposes one shared stream of connected and not-connected statuses, built from
 * ConnectivityManager callbacks. The first subscriber registers the callback, and the last one to
 * leave unregisters it.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import errorreport.AppInfoProvider
import io.reactivex.Observable
import network.NetworkConnectivityProvider.Status

/**
 * Follows the connectivity through ConnectivityManager's network callbacks while subscribed. If
 * the callback cannot be registered, that is reported and only the status at subscription is
 * emitted.
 */
class NetworkConnectivityProvider(
    context: Context,
    private val errorReporter: AppInfoProvider
) : network.NetworkConnectivityProvider {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each subscription emits the status at once, then again whenever any network appears or is
     * lost. The status is re-read instead of taken from the callback, so losing one network while
     * another stays active still yields CONNECTED.
     */
    private val status: Observable<Status> = Observable
        .create<Status> { emitter ->
            emitter.onNext(currentStatus())
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    emitter.onNext(currentStatus())
                }

                override fun onLost(network: Network) {
                    emitter.onNext(currentStatus())
                }
            }
            try {
                connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
                emitter.setCancellable { connectivityManager.unregisterNetworkCallback(callback) }
            } catch (e: Exception) {
                errorReporter.report("Cannot observe network connectivity", e)
            }
        }
        .distinctUntilChanged()
        .replay(1)
        .refCount()

    /**
     * Late subscribers get the last status at once from the replay, and repeats, such as two
     * onAvailable calls while connected, are dropped.
     */
    override fun networkStatus(): Observable<Status> = status

    @Suppress("DEPRECATION")
    private fun currentStatus(): Status =
        if (connectivityManager.activeNetworkInfo?.isConnected == true) Status.CONNECTED else Status.NOT_CONNECTED
}
