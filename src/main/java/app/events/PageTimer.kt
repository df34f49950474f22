/*
 * Times a single page view and turns the furthest position reached into a fraction viewed for a
 * ViewEngagementTracker. On construction it records the page's id, title, url and referrer with
 * the client context recorder, then builds the engagement tracker from configuration, which sends
 * the pageview. The timer state is Paused, Resumed or Stopped; stop turns a resumed timer's
 * elapsed time into a position, reports it as a fraction of duration and closes the engagement
 * tracker.
 */
package app.events

import android.net.Uri
import com.permutive.android.EventProperties
import config.ConfigProvider
import context.ClientContext
import context.ClientContextRecorder
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * duration and every clock reading are in milliseconds; timeoutMillis bounds how long each
 * configuration lookup may wait.
 */
internal class PageTimer(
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
    pageviewEvent: String,
    engagementEvent: String,
    completeEvent: String,
    duration: Long, // in milliseconds
    private val clock: () -> Long,
    engagementFactory: (io.reactivex.Single<Boolean>, String, String, String, com.permutive.android.event.api.model.ClientInfo, EventTracker, io.reactivex.Single<Long>, ViewId, EventProperties?, () -> Long) -> ViewEngagementTracker = EngagementFactory.getEngagementFactory()
) : TrackingSession {
    /**
     * Negative durations become 0, which turns off progress reporting in updateProgress.
     */
    private var duration = duration.coerceAtLeast(0L)
    private var state: TimerState = TimerState.PositionState.Paused(0, 0)

    /**
     * Runs before engagementTracker is initialised, since initializers run in declaration order,
     * so the context is filled in before the tracker is built.
     */
    init {
        with(clientContextRecorder) {
            setContentId(viewId)
            setTitle(title)
            setUrl(url)
            setReferrer(referrerUrl)
        }
    }

    /**
     * Building the tracker here sends the pageview event from its init.
     */
    private val engagementTracker = run {
        // Falls back to false if configuration is slow, fails or ends without a value; the
        // operator chain runs again for each subscription the tracker makes.
        val enabled = configProvider.configuration
            .map { it.mediaEngagementEnabled }
            .timeout(timeoutMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(false)
            .first(false)

        val info = clientContext.info()

        // The fallback 0 is not positive, so the tracker starts no ticker.
        val intervalSource = configProvider.configuration
            .map { it.mediaEngagementIntervalSeconds }
            .timeout(timeoutMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
            .onErrorReturnItem(0L)
            .first(0L)

        engagementFactory(
            enabled,
            pageviewEvent,
            engagementEvent,
            completeEvent,
            info,
            eventTracker,
            intervalSource,
            ViewId.of(viewId),
            properties,
            clock
        )
    }

    sealed class TimerState {
        /**
         * A state when the timer should not receive any events.
         */
        object StoppedState : TimerState()

        sealed class PositionState(open val maxPosition: Long) : TimerState() {
            /**
             * Position fields are mutable, with equals, hashCode and toString written out over all
             * three.
             */
            class Resumed internal constructor() : PositionState(0) {
                var resumedTimestamp: Long = 0
                var resumedPosition: Long = 0
                override var maxPosition: Long = 0

                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (other !is Resumed) return false
                    if (resumedTimestamp != other.resumedTimestamp) return false
                    if (resumedPosition != other.resumedPosition) return false
                    return maxPosition == other.maxPosition
                }

                override fun hashCode(): Int =
                    (resumedTimestamp.hashCode() * 31 + resumedPosition.hashCode()) * 31 + maxPosition.hashCode()

                override fun toString(): String =
                    "Resumed(resumedTimestamp=$resumedTimestamp, resumedPosition=$resumedPosition, maxPosition=$maxPosition)"
            }

            data class Paused(override val maxPosition: Long, val pausedPosition: Long) :
                PositionState(maxPosition)
        }
    }

    /**
     * Stops the timer and closes the engagement tracking.
     */
    override fun stop() {
        // Locks this timer, so concurrent stops run one after the other.
        synchronized(this) {
            // Resumed example: resumed at position 5000 with clock 100000 and stopped at 103000
            // gives 8000, raised to maxPosition if that is larger. A Paused timer reports no
            // progress.
            when (val state = state) {
                is TimerState.PositionState.Resumed -> {
                    val time = clock() - state.resumedTimestamp + state.resumedPosition
                    val pausedPosition = max(time, state.maxPosition)
                    updateProgress(pausedPosition)
                    TimerState.StoppedState
                }
                is TimerState.PositionState.Paused -> TimerState.StoppedState
                TimerState.StoppedState -> state
            }.run {
                this@PageTimer.state = this
            }
            // Runs on every stop; the tracker ignores close once idle, so repeated stops send one
            // completion event.
            engagementTracker.close()
        }
    }

    private fun updateProgress(pendingPosition: Long) {
        // Guards the division below against zero. Otherwise the position is clamped: with duration
        // 10000, 8000 gives 0.8 and 12000 gives 1.0.
        if (duration == 0L) return
        (pendingPosition.coerceIn(0..duration).toFloat() / duration)
            .takeIf { it <= 1f && it >= 0f }
            ?.let(engagementTracker::setVolume)
    }
}
