package empty;

/**
 * Makes the result for a data-source kind, the flag telling whether it is the first one.
 */
public interface ResultFactory<R> {
    Awaitable<R> create(j6.a_2 kind, boolean flag);
}
