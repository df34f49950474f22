package app.events2;

import java.io.Closeable;

/**
 * Offers both close() from Closeable and a separate release().
 */
public interface AudioController extends Closeable {
    void setVolume(float f);

    void release();
}
