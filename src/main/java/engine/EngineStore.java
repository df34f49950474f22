/*
 * Combines event-engine operations with event, state, segment and scheduler access, plus
 * Closeable.
 */
package engine;

import java.io.Closeable;

public interface EngineStore extends EventEngine, EventReceiver, EventStateSource, SegmentSource, SchedulerHolder, Closeable {
}
