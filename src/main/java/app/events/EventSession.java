/*
 * Marker type: a Closeable that adds no members of its own.
 */
package app.events;

import java.io.Closeable;

public interface EventSession extends Closeable {
}
