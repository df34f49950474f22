/*
 * Declares a Closeable type with setVolume(float) and release() operations.
 */
package app.events;

import java.io.Closeable;

public interface AudioController extends Closeable {
    void setVolume(float f);

    void release();
}
