/*
 * Single callback for restarting whatever an earlier close stopped.
 */
package app.memory;

/**
 * Something that can be resumed after it was closed, e.g. by a memory trim.
 */
public interface Resumable {
    void resume();
}
