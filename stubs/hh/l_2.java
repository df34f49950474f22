package hh;

/**
 * Adapter: Kotlin's Lambda base class under its shrunken name.
 */
public abstract class l_2<R> extends kotlin.jvm.internal.Lambda<R> {
    public l_2(int arity) {
        super(arity);
    }
}
