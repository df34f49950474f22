/*
 * Serves lookalike data as a replaying stream backed by a preference. The subject starts from the
 * stored value. updateLookalikes fetches per session id and writes each success to the repository
 * before emitting it. lookalikeData only reads the subject, so it shows stored data until a fetch
 * arrives.
 */
package lookalike

import app.events.SessionIdProvider
import app.storage.Preference
import com.permutive.android.engine.model.LookalikeData
import com.permutive.android.lookalike.api.LookalikeDataApi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import network.NetworkErrorHandler

/**
 * Keeps the workspace's lookalike data: fetched from the CDN at start and again on every new
 * session, stored, and replayed to subscribers. Until a fetch succeeds the stored data (or empty
 * data) is served.
 */
class LookalikeProvider(
    private val workspaceId: String,
    private val api: LookalikeDataApi,
    private val sessionIdProvider: SessionIdProvider,
    private val repository: Preference<LookalikeData>,
    private val networkErrorHandler: NetworkErrorHandler
) {
    /**
     * Seeded at construction, so a subscriber never waits for the network. With nothing stored, it
     * starts from a default LookalikeData.
     */
    private val lookalikeSubject: BehaviorSubject<LookalikeData> =
        BehaviorSubject.createDefault(repository.get() ?: LookalikeData())

    /**
     * The latest lookalike data, at once on subscription.
     */
    fun lookalikeData(): Observable<LookalikeData> = lookalikeSubject.hide()

    /**
     * Fetches on the first session id and refetches on each later one; a fetch that fails leaves
     * the data as it was.
     */
    fun updateLookalikes(): Completable =
        sessionIdProvider.observeSessionIds()
            .switchMapMaybe { fetchLookalikes().toMaybe().onErrorComplete() }
            .doOnNext {
                // Reached only by a successful fetch. switchMapMaybe cancels a fetch still in
                // flight when a new session id arrives. onErrorComplete turns a failure into no
                // value instead of an error that would end updateLookalikes. The data is stored
                // before it is emitted.
                repository.set(it)
                lookalikeSubject.onNext(it)
            }
            .ignoreElements()
            .subscribeOn(Schedulers.io())

    /**
     * defer makes the API call on every subscription, so each session id gets a fresh request. The
     * error handling is asked not to retry, and it logs ErrorMessage.
     */
    private fun fetchLookalikes(): Single<LookalikeData> =
        Single.defer { api.getLookalikeData(workspaceId) }
            .compose(networkErrorHandler.applyCompletableErrorHandling<LookalikeData>(false, ErrorMessage))

    private object ErrorMessage : () -> String {
        override fun invoke(): String = "Error fetching lookalike data"
    }

    companion object
}
