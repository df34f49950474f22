/*
 * Checked Throwable that carries an OutOfMemoryError as its cause.
 */
package engine;

public final class OutOfMemoryException extends Throwable {
    public OutOfMemoryException(OutOfMemoryError oom) {
        super(oom);
    }
}
