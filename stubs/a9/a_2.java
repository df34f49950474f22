/*
 * The key argument is dropped here, whereas Play services' Api stores it.
 */
package a9;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for the Play-services API descriptor (the services can't be bound here): its name, the
 * builder of its client and the client's key.
 */
public final class a_2<O> {
    private final String name;
    private final a_3<?, O> builder;

    public <C extends f_2> a_2(String name, a_3<C, O> builder, g_2<C> key) {
        this.name = name;
        this.builder = builder;
    }

    public String getName() {
        return name;
    }

    public a_3<?, O> getBuilder() {
        return builder;
    }

    /** Builds the API's client. */
    public abstract static class a_3<T extends f_2, O> {
        public abstract T d(Context context, Looper looper, c9.d_2 settings, O options,
                b9.c_2 callbacks, b9.g_2 failureListener);
    }

    /** A connected client of the API. */
    public interface f_2 {
    }

    /** The key a client is found under. */
    public static final class g_2<C extends f_2> {
    }
}
