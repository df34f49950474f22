package mapping;

import io.reactivex.functions.Function;

/**
 * Adapter: RxJava's Function under the name mapping.Mapper.
 */
public interface Mapper<T, R> extends Function<T, R> {
}
