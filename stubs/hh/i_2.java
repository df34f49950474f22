package hh;

import kotlin.jvm.internal.CallableReference;

/**
 * Adapter: Kotlin's FunctionReferenceImpl under its shrunken name (field l = the bound receiver).
 * It keeps the constructors and the receiver only: subclasses also implement a typed FunctionN,
 * which the real class, a raw FunctionBase, would not let them do.
 */
public abstract class i_2 {
    protected final Object l;

    public i_2(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        this.l = receiver;
    }

    public i_2(int arity, Class owner, String name, String signature, int flags) {
        this(arity, CallableReference.NO_RECEIVER, owner, name, signature, flags);
    }
}
