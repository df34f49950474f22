package scriptengine;

import com.squareup.moshi.Moshi;

import engine.Engine;
import engine.EngineFactory;
import engine.EventLogger;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

/**
 * Stand-in for the caller's script engine factory: makes StandInEngines, all run on one thread of
 * its own; its logger drops what it is given.
 */
public final class StandInEngineFactory implements EngineFactory {
    private final Moshi moshi;
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "script-engine");
        thread.setDaemon(true);
        return thread;
    }));

    public StandInEngineFactory(Moshi moshi) {
        this.moshi = moshi;
    }

    @Override
    public Engine createEngine(int id) {
        return new StandInEngine(moshi);
    }

    @Override
    public EventLogger getLogger() {
        return (tag, metadata) -> {
        };
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }
}
