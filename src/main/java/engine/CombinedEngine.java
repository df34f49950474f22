/*
 * Gathers the state, event, stream, scheduler and Closeable contracts into one engine type.
 */
package engine;

import java.io.Closeable;

public interface CombinedEngine extends StateEngine, EventReceiver, StateSource, SegmentSource, SchedulerHolder, Closeable {
}
