/*
 * The interface's default method builds a PageviewTracker under a fresh view id and wraps it in a
 * tracker. Closing that tracker ends the page view and then unregisters it through the inherited
 * removeView. The whole creation runs inside trackApiCall, so it is recorded under
 * CREATE_PAGE_TRACKER. Implementers supply the listed members.
 */
package app.core

import android.net.Uri
import app.events.ClosableTrackingSession as PageTracker
import app.events.PageviewTracker
import app.events.ViewId
import app.memory.Resumable
import com.permutive.android.EventProperties
import config.ConfigProvider
import context.ClientContext
import context.ClientContextRecorder
import logging.Logger
import metrics.ApiName
import metrics.MetricSink
import java.util.UUID

/**
 * What a page tracker needs from the SDK, and where the active one is registered.
 */
interface PageTrackerHost : ViewSink {
    val lifecycle: Resumable
    val dependencyProvider: Dispatcher
    val metricTracker: MetricSink
    val adTrackerHost: EventTracker
    val configProvider: ConfigProvider
    val clientContextRecorder: ClientContextRecorder
    val clientContextProvider: ClientContext
    val logger: Logger

    /**
     * Starts a page view under a fresh view id and registers its tracker; closing the tracker
     * completes the page view and unregisters it.
     */
    fun createPageTracker(properties: EventProperties?, title: String?, url: Uri?, referrer: Uri?): PageTracker =
        metricTracker.trackApiCall(ApiName.CREATE_PAGE_TRACKER) {
            // A new random UUID, checked by ViewId.checkValue, gives each page tracker its own
            // view id.
            val pageview = PageviewTracker(
                ViewId.checkValue(UUID.randomUUID().toString()),
                clientContextRecorder,
                clientContextProvider,
                title,
                url,
                referrer,
                adTrackerHost.tracker,
                configProvider,
                properties = properties,
                clock = System::currentTimeMillis
            )
            // The tracker is passed to addView before it is returned. Inside close, this is that
            // same anonymous object, so removeView drops exactly what was added.
            object : PageTracker {
                override fun close() {
                    pageview.close()
                    removeView(this)
                }
            }.also { addView(it) }
        }
}
