/*
 * Tracks how long and how far a single view is engaged with, and reports it through EventTracker.
 * Construction sends the pageview event. release starts a ticker on the computation scheduler that
 * sends the running engaged time every configured number of seconds. setVolume raises the highest
 * fraction viewed, and close sends one completion event with the aggregated fraction and seconds,
 * then goes idle. The state field moves from Paused to Resumed to IdleState, and track drops
 * events once it is idle; ticking happens only when the enabled Single gives true and the interval
 * Single gives a positive number.
 */
package app.events

import com.permutive.android.EventProperties
import com.permutive.android.event.api.model.ClientInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Marker for the tracking sessions handed out to callers (page, media and ad trackers).
 */
interface EngagementTracker

/**
 * clock must return milliseconds, because trackAggregation subtracts its readings and converts the
 * difference from milliseconds to seconds.
 */
internal class ViewEngagementTracker(
    private val engagementEnabled: Single<Boolean>,
    private val pageviewEvent: String,
    private val engagementEvent: String,
    private val completeEvent: String,
    private val clientInfo: ClientInfo,
    private val eventTracker: EventTracker,
    private val intervalSource: Single<Long>,
    private val pageId: ViewId,
    private val properties: EventProperties?,
    private val clock: () -> Long
) : AudioController {
    /**
     * Starts as Paused with zero totals, so track already accepts the pageview sent from init;
     * this property must stay above init because initializers run in textual order.
     */
    private var state: EngagementState = EngagementState.ActiveState.Paused(0L, 0L, 0f)
    /**
     * Built once but run on each subscription in release: it emits nothing if engagement is
     * disabled or the interval is not positive, otherwise a (tick index, interval seconds) pair
     * every interval seconds, with the index counting from 0.
     */
    private val intervalStream = engagementEnabled
        .filter(::isEnabled)
        .flatMap { engagementIntervals(it) }
        .filter(::isPositive)
        .flatMapObservable { createTicker(it) }

    /**
     * Holds the ticker subscription from release so trackAggregation can dispose it when the
     * session closes.
     */
    private var intervalSubscription: Disposable? = null

    init {
        track(pageviewEvent, properties)
    }

    /**
     * Active states carry running totals, while IdleState marks a closed session whose totals are
     * no longer updated or sent.
     */
    private sealed class EngagementState {

        object IdleState :
            EngagementState()

        sealed class ActiveState(
            open val accumulatedTime: Long,
            open val accumulatedIntervals: Long,
            open val percentageViewed: Float
        ) : EngagementState() {

            /**
             * resumedTimeStamp is the clock reading taken when release ran; close adds the time
             * elapsed since then.
             */
            data class Resumed(
                val resumedTimeStamp: Long,
                override val accumulatedTime: Long,
                override val accumulatedIntervals: Long,
                override val percentageViewed: Float
            ) : ActiveState(accumulatedTime, accumulatedIntervals, percentageViewed)

            data class Paused(
                override val accumulatedTime: Long,
                override val accumulatedIntervals: Long,
                override val percentageViewed: Float
            ) : ActiveState(accumulatedTime, accumulatedIntervals, percentageViewed)
        }
    }

    @Synchronized
    override fun setVolume(percentage: Float) {
        // Only an active session records the fraction; after close the call is ignored, even for
        // out-of-range values, because the range check sits in the active branch.
        state = when (val sessionState = state) {
            is EngagementState.ActiveState -> {
                // check throws IllegalStateException outside 0..1, so 1.2 fails while 1.0 passes.
                check(percentage in 0f..1f) {
                    "Percentage must be within the range of 0 to 1, actual value: $percentage"
                }
                // Keeps the highest value seen, so reporting 0.8 then 0.3 leaves 0.8.
                sessionState.updateState(
                    percentageViewed = maxOf(sessionState.percentageViewed, percentage)
                )
            }
            EngagementState.IdleState -> sessionState
        }
    }

    @Synchronized
    override fun close() {
        state = when (val sessionState = state) {
            is EngagementState.ActiveState -> {
                // The captured active state, not the field, is passed on, so its totals are still
                // available after the switch to IdleState below; nothing is reported if the flag
                // is false.
                engagementEnabled.subscribe { engagementEnabled ->
                    trackAggregation(sessionState, engagementEnabled)
                }
                EngagementState.IdleState
            }
            EngagementState.IdleState -> state
        }
    }

    override fun release() {
        // Only a Paused session can resume, so a second call while Resumed or after close returns
        // early and never opens a second ticker.
        val paused = state as? EngagementState.ActiveState.Paused ?: return

        // Each tick is combined with the interval count of this paused snapshot before being sent.
        intervalSubscription = intervalStream
            .map { accumulate(paused, it) }
            .subscribe { trackEngaged(it) }

        state = EngagementState.ActiveState.Resumed(
            clock(),
            paused.accumulatedTime,
            paused.accumulatedIntervals,
            paused.percentageViewed
        )
    }

    /**
     * Copies within the same subclass, so a Resumed state keeps its resumedTimeStamp while the
     * named totals change.
     */
    private fun EngagementState.ActiveState.updateState(
        accumulatedTime: Long = this.accumulatedTime,
        accumulatedIntervals: Long = this.accumulatedIntervals,
        percentageViewed: Float = this.percentageViewed
    ) = when (this) {
        is EngagementState.ActiveState.Paused -> copy(accumulatedTime, accumulatedIntervals, percentageViewed)
        is EngagementState.ActiveState.Resumed -> copy(
            accumulatedTime = accumulatedTime,
            accumulatedIntervals = accumulatedIntervals,
            percentageViewed = percentageViewed
        )
    }

    private fun trackAggregation(state: EngagementState.ActiveState, engagementEnabled: Boolean) {
        if (!engagementEnabled) return

        // Stops further engaged-time events before the completion event is built.
        intervalSubscription?.dispose()

        // For Resumed, e.g. resumed at clock 10000 with 0 accumulated and closed at 25500, the
        // total is 15500 ms.
        val totalTime = when (state) {
            is EngagementState.ActiveState.Paused -> state.accumulatedTime
            is EngagementState.ActiveState.Resumed -> clock() - state.resumedTimeStamp + state.accumulatedTime
        }

        // Truncates, so 15500 ms becomes 15 seconds.
        val engagedSeconds = TimeUnit.SECONDS.convert(totalTime, TimeUnit.MILLISECONDS)

        // Extends the page's own properties, or an empty set, with aggregations holding
        // engagementEvent mapped to its completion fraction and engaged_time seconds.
        val aggregationProperties = (properties?.toBuilder() ?: EventProperties.Builder())
            .with(
                AGGREGATION_PROPERTY,
                EventProperties.from(
                    engagementEvent to EventProperties.from(
                        COMPLETION_PROPERTY to state.percentageViewed,
                        ENGAGED_TIME_PROPERTY to engagedSeconds
                    )
                )
            )
            .build()

        track(completeEvent, aggregationProperties)
    }

    fun track(eventName: String, properties: EventProperties?) {
        // only send events when the state is active
        if (state is EngagementState.ActiveState) {
            // Sends with server-side delivery; both the pageview and the completion event pass
            // through here.
            eventTracker.track(
                eventName,
                properties,
                clientInfo,
                pageId.value,
                DeliveryMode.SERVER_SIDE
            )
        }
    }

    private fun isEnabled(engagementEnabled: Boolean) = engagementEnabled
    private fun engagementIntervals(it: Boolean) = intervalSource.toMaybe()
    private fun isPositive(engagementEventInterval: Long) = engagementEventInterval > 0
    private fun createTicker(engagementEventInterval: Long) =
        Observable.interval(
            engagementEventInterval,
            engagementEventInterval,
            TimeUnit.SECONDS,
            Schedulers.computation()
        ).withLatestFrom(Observable.just(engagementEventInterval))

    /**
     * Turns the 0-based tick index into a running count: with 0 intervals stored in the snapshot,
     * index 0 gives 1 and index 2 gives 3.
     */
    private fun accumulate(state: EngagementState.ActiveState.Paused, msAccum: Pair<Long, Long>): Pair<Long, Long> {
        val (intervals, engagementEventInterval) = msAccum
        val totalIntervals = intervals + 1 + state.accumulatedIntervals

        return totalIntervals to engagementEventInterval
    }

    @Synchronized
    private fun trackEngaged(msAccum: Pair<Long, Long>) {
        val (totalIntervals, engagementEventInterval) = msAccum
        // engaged_time is cumulative seconds, not per tick: with a 10-second interval the third
        // tick reports 30. Unlike track, this sends edge-only and does not check the state first.
        eventTracker.track(
            engagementEvent,
            EventProperties.from(ENGAGED_TIME_PROPERTY to engagementEventInterval * totalIntervals),
            clientInfo,
            pageId.value,
            DeliveryMode.EDGE_ONLY
        )
        // Stores the count in the Resumed state; accumulate keeps reading the snapshot captured by
        // release, so this value does not feed back into later ticks.
        val currentState = state
        if (currentState is EngagementState.ActiveState.Resumed) {
            state = currentState.updateState(accumulatedIntervals = totalIntervals)
        }
    }
}

// Event property keys
private const val COMPLETION_PROPERTY = "completion"
private const val ENGAGED_TIME_PROPERTY = "engaged_time"
private const val AGGREGATION_PROPERTY = "aggregations"
