/*
 * Fetches a workspace's script, trims it, saves it to a preference when it differs from
 * cachedScript, and publishes distinct values on a BehaviorSubject exposed by getScriptStream.
 * Nothing runs until start's Completable is subscribed. A single fetch comes first and falls back
 * to the cached script on error, then polling follows at the interval from each configuration
 * emission. cachedScript decides both what gets stored and whether polling begins at once.
 */
package engine;

import app.storage.Preference;

import com.permutive.android.config.api.model.SdkConfiguration;

import config.ConfigProvider;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import network.NetworkErrorHandler;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import arrow.core.None;
import arrow.core.Option;
import arrow.core.OptionKt;
import arrow.core.Some;

public final class WorkspaceScriptProvider implements ScriptSource {
    private final ConfigProvider configProvider;
    /**
     * Begins as the trimmed stored value, or None; storeIfChanged replaces it after each fetch
     * whose text differs.
     */
    private Option<String> cachedScript;
    private final Function1<String, Single<String>> endpoint;
    private final Observable<String> scriptFlowable;
    private final BehaviorSubject<String> scriptSubject;
    private final NetworkErrorHandler networkErrorHandler;
    private final Preference<String> repository;
    private final String workspaceId;

    public WorkspaceScriptProvider(String workspaceId, Preference<String> repository, ConfigProvider configProvider, NetworkErrorHandler networkErrorHandler, Function1<? super String, ? extends Single<String>> endpoint) {
        this.workspaceId = workspaceId;
        this.repository = repository;
        this.configProvider = configProvider;
        this.networkErrorHandler = networkErrorHandler;
        this.endpoint = (Function1<String, Single<String>>) endpoint;
        // The stored script goes through the same StringsKt.trim transform as fetched scripts, so
        // cached and fetched values compare alike.
        this.cachedScript = OptionKt.toOption(repository.get()).map(ScriptTrimmer.INSTANCE);
        BehaviorSubject<String> subject = BehaviorSubject.create();
        this.scriptSubject = subject;
        // One subject backs both fields: publishScript feeds it and getScriptStream returns it.
        this.scriptFlowable = subject;
    }

    private final Single<String> fetchScript() {
        // Trimming comes before error handling and storing, so every stored and compared script is
        // trimmed; doOnSuccess runs only for fetches that come through the error handling as a
        // success.
        return this.endpoint.invoke(this.workspaceId).map(script -> trimScript(script)).compose(this.networkErrorHandler.applyCompletableErrorHandling(false, DefaultErrorMessage.INSTANCE)).doOnSuccess(script -> storeIfChanged(this, script));
    }

    private static final String trimScript(String it) {
        return StringsKt.trim(it).toString();
    }

    private static final void storeIfChanged(WorkspaceScriptProvider provider, String script) {
        final class MatchesScript extends Lambda<Boolean> implements Function1<String, Boolean> {
            MatchesScript() {
                super(1);
            }

            @Override
            public final Boolean invoke(String it) {
                return Boolean.valueOf(Intrinsics.areEqual(it, script));
            }
        }
        // Stores the fetched script when nothing is cached or the cached script differs
        Option<String> result = provider.cachedScript.filter(new MatchesScript());
        // filter keeps Some only when the cached value equals script, so None covers both an empty
        // cache and a changed script; cached "a" with fetched "b" gives None and stores "b".
        if (result instanceof None) {
            provider.repository.set(script);
            provider.cachedScript = OptionKt.toOption(script);
        } else {
            if (!(result instanceof Some)) {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    private final Maybe<String> getScriptFromCache() {
        // Yields Maybe.just of the cached script, or an empty Maybe when none is cached.
        return OptionKt.getOrElse(this.cachedScript.map(ScriptFlowableMapper.INSTANCE), EmptyMaybeSupplier.INSTANCE);
    }

    private final Maybe<String> getScriptWithFallback() {
        // A fetch error does not reach start: the cached script is emitted instead, or nothing
        // when the cache is empty.
        return fetchScript().toMaybe().onErrorResumeNext((Throwable error) -> scriptFromCacheOnError(this, error));
    }

    private static final MaybeSource scriptFromCacheOnError(WorkspaceScriptProvider provider, Throwable it) {
        return provider.getScriptFromCache();
    }

    private final Observable<String> pollingScript() {
        // switchMap drops the running poll timer whenever the configuration emits, starting a
        // fresh one with the new interval.
        return this.configProvider.getConfiguration().map(configuration -> pollingInterval(configuration)).switchMap(timeInSeconds -> pollEvery(this, timeInSeconds));
    }

    private static final Long pollingInterval(SdkConfiguration it) {
        return it.getScriptPollingIntervalSeconds();
    }

    private static final ObservableSource pollEvery(WorkspaceScriptProvider provider, Long timeInSeconds) {
        Option<String> result = provider.cachedScript;
        Observable<Long> ticks;
        // Without a cached script the first poll happens immediately
        if (result instanceof None) {
            // With an interval of 60, ticks fall at 0, 60 and 120 seconds; the cached branch first
            // ticks at 60.
            ticks = Observable.interval(0L, timeInSeconds.longValue(), TimeUnit.SECONDS);
        } else {
            if (!(result instanceof Some)) {
                throw new NoWhenBranchMatchedException();
            }
            ticks = Observable.interval(timeInSeconds.longValue(), TimeUnit.SECONDS);
        }
        // switchMapMaybe drops an in-flight fetch when the next tick arrives.
        return ticks.switchMapMaybe(tick -> fetchOnTick(tick, provider));
    }

    private static final MaybeSource fetchOnTick(Long it, WorkspaceScriptProvider provider) {
        // Any error left after the default handling becomes plain completion, so one failed poll
        // does not end the tick stream.
        return provider.fetchScript().compose(provider.networkErrorHandler.applyDefaultObservableErrorHandling()).toMaybe().onErrorComplete();
    }

    private static final void publishScript(WorkspaceScriptProvider provider, String it) {
        provider.scriptSubject.onNext(it);
    }

    @Override
    public Observable<String> getScriptStream() {
        return this.scriptFlowable;
    }

    public Completable start() {
        // concatArray starts polling only after the first fetch completes, and subscribeOn moves
        // subscription onto the io scheduler. distinctUntilChanged stops an unchanged script from
        // being published again, including between the first fetch and a poll.
        return Observable.concatArray(getScriptWithFallback().toObservable(), pollingScript()).subscribeOn(Schedulers.io()).distinctUntilChanged().doOnNext(script -> publishScript(this, script)).ignoreElements();
    }
}
