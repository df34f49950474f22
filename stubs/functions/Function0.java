package functions;

/**
 * Adapter: Kotlin's Function0 under the name functions.Function0.
 */
public interface Function0<R> extends kotlin.jvm.functions.Function0<R> {
}
