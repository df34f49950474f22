/*
 * Supplies a shared no-op Awaitable and a factory for it; emptyFactory and EmptyFactory.create
 * cast single shared instances to whatever type parameter the caller asks for.
 */
package empty;

import com.bumptech.glide.load.DataSource;

public class NoOpResult<R> implements Awaitable<R> {
    static final NoOpResult<?> EMPTY = new NoOpResult<>();
    private static final ResultFactory<?> EMPTY_FACTORY = new EmptyFactory();

    public static class EmptyFactory<R> implements ResultFactory<R> {
        @Override
        public Awaitable<R> create(DataSource kind, boolean flag) {
            return (Awaitable<R>) NoOpResult.EMPTY;
        }
    }

    @SuppressWarnings("unchecked")
    public static <R> ResultFactory<R> emptyFactory() {
        return (ResultFactory<R>) EMPTY_FACTORY;
    }

    @Override
    public boolean handleResult(Object result, Awaitable.Callback callback) {
        // Ignores both the result and the callback and always answers false.
        return false;
    }
}
