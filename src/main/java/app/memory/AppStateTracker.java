package app.memory;

import java.io.Closeable;

/**
 * Interface for reporting changes to the app's memory state.
 */
public interface AppStateTracker extends Closeable {

    /**
     * Report some change in trim memory state. This can have any value at any time
     * @param level The raw trim memory value
     * @see android.content.ComponentCallbacks2#onTrimMemory(int)
     */
    void reportTrimLevel(int level);
}
