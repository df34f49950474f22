/*
 * Creates an Awaitable for each data-source kind, for a caller to hand results through.
 */
package empty;

import com.bumptech.glide.load.DataSource;

/**
 * Makes the result for a data-source kind, the flag telling whether it is the first one.
 */
public interface ResultFactory<R> {
    Awaitable<R> create(DataSource kind, boolean flag);
}
