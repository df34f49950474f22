/*
 * Sends stored and newly saved legacy state to the state API. The pending pair is read from the
 * preference when observeLegacyState is called. Each later saveLegacyState call then reaches the
 * pipeline through the subject. Saving and the clear after a successful post both lock the
 * preference, so a clear only removes the pair that was actually posted.
 */
package app.statesync;

import com.permutive.android.state.api.QueryStateApi;
import com.permutive.android.state.api.model.StateBody;

import engine.DeviceIdSource;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import network.NetworkErrorHandler;

import app.storage.Preference;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;

import kotlin.Pair;
import kotlin.Triple;

/**
 * Persists the latest legacy state and posts every saved state to the state API. The stored copy
 * is cleared once that same user and state have been posted.
 */
public final class LegacyStateSyncer implements LegacyStateStore {

    /**
     * Holds at most one pending (userId, state) pair, and a null value means nothing is waiting.
     * Each save overwrites the previous pair.
     */
    private final Preference<Pair<String, String>> migratedLegacyStateRepository;

    private final DeviceIdSource deviceIdProvider;

    private final QueryStateApi api;

    private final NetworkErrorHandler networkErrorHandler;

    /**
     * Only saves made while observeLegacyState is subscribed arrive here. Earlier saves are picked
     * up from the preference instead.
     */
    private final PublishSubject<Pair<String, String>> legacyStateSubject = PublishSubject.create();

    public LegacyStateSyncer(
        Preference<Pair<String, String>> migratedLegacyStateRepository,
        DeviceIdSource deviceIdProvider,
        QueryStateApi api,
        NetworkErrorHandler networkErrorHandler) {

        this.migratedLegacyStateRepository = migratedLegacyStateRepository;
        this.deviceIdProvider = deviceIdProvider;
        this.api = api;
        this.networkErrorHandler = networkErrorHandler;
    }

    /**
     * The preference is read when this method is called, not at subscription, so a pair stored
     * afterwards arrives only through the subject.
     */
    private Maybe<Pair<String, String>> getPersistedLegacyState() {
        Maybe<Pair<String, String>> legacy = null;
        Pair<String, String> l = migratedLegacyStateRepository.get();
        if (l != null) {
            legacy = Maybe.just(l);
        }
        if (legacy == null) {
            legacy = Maybe.empty();
        }
        return legacy;
    }

    private Completable postLegacyState(String deviceId, String userId, String state) {
        // The response body is discarded, and only success or failure reaches the caller.
        return api.synchroniseLegacyState(new StateBody(userId, deviceId, state, 0L), false)
            .ignoreElement();
    }

    @Override
    public void saveLegacyState(String userId, String state) {
        Pair<String, String> pair = new Pair<>(userId, state);
        // The pair is persisted before it is emitted, so it stays stored even if the post never
        // happens.
        synchronized (migratedLegacyStateRepository) {
            migratedLegacyStateRepository.set(pair);
        }
        legacyStateSubject.onNext(pair);
    }

    @Override
    public Completable observeLegacyState() {
        // flatMapCompletable can run several posts at once. onErrorComplete keeps one failed post
        // from ending the stream, and a failed pair simply stays stored.
        return getPersistedLegacyState()
            .toObservable()
            .concatWith(legacyStateSubject)
            .subscribeOn(Schedulers.io())
            .map(pair -> new Triple<>(pair.component1(), pair.component2(), deviceIdProvider.getDeviceId().getValue()))
            .flatMapCompletable(p ->
                postLegacyState(
                    p.component3(),
                    p.component1(),
                    p.component2())
                    .compose(networkErrorHandler.applyObservableErrorHandling(true, ErrorMessageSupplier.INSTANCE))
                .doOnComplete(() -> {
                    // Clear the persisted state once this very state has been synced
                    synchronized (migratedLegacyStateRepository) {
                        // Suppose (u1, s1) is being posted and (u1, s2) is saved meanwhile. When
                        // the first post completes, the stored pair is (u1, s2), so nothing is
                        // cleared and s2 is posted separately.
                        Pair<String, String> pair = migratedLegacyStateRepository.get();
                        // A newer save made during the post, for any user, stays stored.
                        if (Intrinsics.areEqual(pair, new Pair<>(p.component1(), p.component2()))) {
                            // The pair is cleared only after a successful post of exactly that
                            // pair, so a pair whose post failed is sent again on the next
                            // subscription.
                            migratedLegacyStateRepository.set(null);
                        }
                    }
                })
                .onErrorComplete());
    }

}
