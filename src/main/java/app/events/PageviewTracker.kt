/*
 * Opens a pageview session: it stores the view's content id, title, url and referrer in the client
 * context, then builds an engagement tracker that sends the pageview event and keeps ticking until
 * close. Whether engagement is on and the tick interval each come from the first configuration
 * value.
 */
package app.events

import android.net.Uri
import com.permutive.android.EventProperties
import config.ConfigProvider
import context.ClientContext
import context.ClientContextRecorder
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class PageviewTracker(
    private val viewId: String,
    clientContextRecorder: ClientContextRecorder,
    clientContext: ClientContext,
    title: String? = null,
    url: Uri? = null,
    referrerUrl: Uri? = null,
    eventTracker: EventTracker,
    configProvider: ConfigProvider,
    timeoutMillis: Long = 500L,
    properties: EventProperties?,
    clock: () -> Long,
    engagementFactory: (io.reactivex.Single<Boolean>, String, String, String, com.permutive.android.event.api.model.ClientInfo, EventTracker, io.reactivex.Single<Long>, ViewId, EventProperties?, () -> Long) -> ViewEngagementTracker = EngagementFactory.getEngagementFactory()
) : ClosableTrackingSession {
    /**
     * Runs before engagementTracker is built, since initializers run in declaration order, so the
     * context is set before the pageview is sent.
     */
    init {
        with(clientContextRecorder) {
            setContentId(viewId)
            setTitle(title)
            setUrl(url)
            setReferrer(referrerUrl)
        }
    }

    private val engagementTracker = run {
        // Timeout, error or an empty stream all give false, which turns off ticking and the
        // complete event.
        val enabled = configProvider.configuration
            .map { it.pageEngagementEnabled }
            .timeout(timeoutMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(false)
            .first(false)

        val info = clientContext.info()

        // A fallback of 0 means no engagement ticker is started.
        val intervalSource = configProvider.configuration
            .map { it.pageEngagementIntervalSeconds }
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
            ViewId.of(viewId),
            properties,
            clock
        ).also { it.release() }
    }

    override fun close() {
        // Locks this tracker, so concurrent closes run one after the other.
        synchronized(this) {
            // A second close finds the tracker idle and sends nothing more.
            engagementTracker.close()
        }
    }
}
