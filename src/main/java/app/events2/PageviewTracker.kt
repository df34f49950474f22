package app.events2

import android.net.Uri
import com.permutive.android.EventProperties
import config.ConfigProvider
import context.ClientContext
import context.ClientContextRecorder
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class PageviewTracker(
    private val apiKey: String,
    dimensionRecorder: ClientContextRecorder,
    clientContext: ClientContext,
    pageId: String? = null,
    url: Uri? = null,
    referrerUrl: Uri? = null,
    eventTracker: EventTracker,
    configProvider: ConfigProvider,
    timeoutMillis: Long = 500L,
    properties: EventProperties?,
    clock: () -> Long,
    engagementFactory: EngagementFactory = ::engagementFactory
) : ClosableTrackingSession {
    init {
        with(dimensionRecorder) {
            updateSdkKey(apiKey)
            updatePageViewId(pageId)
            updateDocumentUrl(url)
            updateDocumentReferrer(referrerUrl)
        }
    }

    private val engagementTracker = run {
        val enabled = configProvider.live()
            .map { it.f() }
            .timeout(timeoutMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(false)
            .first(false)

        val info = clientContext.info()

        val intervalSource = configProvider.live()
            .map { it.g() }
            .timeout(timeoutMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(0L)
            .first(0L)

        // Event names are fixed here, unlike PageTimer. release() starts engagement ticking as
        // soon as the tracker is built.
        engagementFactory(
            enabled,
            "Pageview",
            "PageviewEngagement",
            "PageviewComplete",
            info,
            eventTracker,
            intervalSource,
            ViewId.of(apiKey),
            properties,
            clock
        ).also { it.release() }
    }

    override fun close() {
        // Uses the same ViewId.of(apiKey) lock as PageTimer.stop.
        synchronized(ViewId.of(apiKey)) {
            engagementTracker.close()
        }
    }
}
