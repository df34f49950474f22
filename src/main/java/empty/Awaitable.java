/*
 * Defines a result that may deliver itself to a callback, which exposes the current value and a
 * setter.
 */
package empty;

/**
 * A result to hand on: handleResult returns true when it passed the result to the callback itself,
 * false when the caller is to apply it.
 */
public interface Awaitable<R> {
    boolean handleResult(R result, Callback callback);

    /** Where a result is shown. */
    interface Callback {
        Object getCurrent();

        void setResult(Object result);
    }
}
