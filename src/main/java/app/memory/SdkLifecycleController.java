/*
 * Starts and closes a Closeable resource from startFunction, driven by configuration, resume
 * signals and trim-memory levels. The resource is started when the first configuration enables the
 * SDK, or later by resume(), and closed when a reported trim level is among the configured levels.
 * Both streams run inside createPipeline, which must be subscribed for resume() and
 * reportTrimLevel() to have any effect, because the PublishSubjects drop values that arrive with
 * no subscriber. The synchronized methods share the single resource field, so at most one resource
 * is open at a time.
 */
package app.memory;

import com.permutive.android.config.api.model.SdkConfiguration;

import config.ConfigProvider;

import kotlin.jvm.functions.Function0;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.io.Closeable;
import java.io.IOException;

import io.reactivex.rxkotlin.ObservablesKt;

import io.reactivex.subjects.PublishSubject;

public final class SdkLifecycleController implements AppStateTracker, Resumable {
    private final ConfigProvider configProvider;

    private final Function0<Closeable> startFunction;

    private final PublishSubject<Integer> memoryLevelSubject = PublishSubject.create();

    private final PublishSubject<Object> resumeSubject = PublishSubject.create();

    private Closeable resource = null;

    @SuppressWarnings("unchecked")
    public SdkLifecycleController(ConfigProvider configProvider, Function0<? extends Closeable> startFunction) {
        this.configProvider = configProvider;
        this.startFunction = (Function0<Closeable>) startFunction;
    }

    /**
     * take(1) lets the configuration half complete, so concat then subscribes to resumeSubject.
     * Resume signals sent before the first configuration arrives are lost. If that configuration
     * disables the SDK, only a later resume() starts the resource.
     */
    private Completable createConfigStream() {
        return Observable
            .concat(
                configProvider
                    .getConfiguration()
                    .map(config -> config.getEnableSdk())
                    .take(1)
                    .filter(b -> b),
                resumeSubject)
            .doOnNext(signal -> {
                // Repeated signals are harmless, because startResource does nothing while a
                // resource is open.
                startResource();
            })
            .ignoreElements();
    }

    /**
     * withLatestFrom drops trim levels reported before any configuration has arrived. For example,
     * with configured levels [15, 80], reporting 80 closes the resource and reporting 20 is
     * ignored.
     */
    private Completable createMemoryLevelStream() {
        // Closes the resource when the reported trim level is one of the configured levels
        return ObservablesKt.withLatestFrom(
                memoryLevelSubject,
                configProvider
                    .getConfiguration()
                    .map(SdkConfiguration::getTrimMemoryLevels))
            .filter(p -> p.component2().contains(p.component1()))
            .doOnNext(n -> closeResource())
            .ignoreElements();
    }

    private synchronized void closeResource() throws IOException {
        if (resource != null) {
            resource.close();
        }
        resource = null;
    }

    private synchronized void startResource() {
        // This guard keeps a second resume() from creating another resource on top of an open one.
        if (resource == null) {
            resource = startFunction.invoke();
        }
    }

    @Override
    public void resume() {
        resumeSubject.onNext(true);
    }

    /**
     * Closing here does not stop the pipeline, so a later resume() can start a new resource.
     */
    @Override
    public synchronized void close() throws IOException {
        if (resource != null) {
            resource.close();
        }
        resource = null;
    }

    @Override
    public void reportTrimLevel(int level) {
        memoryLevelSubject.onNext(level);
    }

    public Completable createPipeline() {
            // Any termination or disposal of the merged streams closes the resource.
            return Completable.mergeArray(
                createConfigStream(),
                createMemoryLevelStream())
                .doOnTerminate(() -> closeResource())
                .doOnDispose(() -> closeResource());
    }
}
