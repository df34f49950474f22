package internal;

/**
 * Adapter: Kotlin's Lambda base class under the name internal.Lambda.
 */
public abstract class Lambda<R> extends kotlin.jvm.internal.Lambda<R> {
    public Lambda(int arity) {
        super(arity);
    }
}
