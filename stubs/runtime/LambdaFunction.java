package runtime;

/**
 * Adapter: Kotlin's Lambda base class under the name runtime.LambdaFunction.
 */
public abstract class LambdaFunction<R> extends kotlin.jvm.internal.Lambda<R> {
    public LambdaFunction(int arity) {
        super(arity);
    }
}
