/*
 * Builds its client on first call straight from the builder, ignoring the settings, whereas Play
 * services' GoogleApi connects to the service first.
 */
package a9;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;

import y9.j_2;
import y9.k_2;

/**
 * Stand-in for the Play-services API client base (the services can't be bound here): it builds its
 * API's client once, in process, and runs each call against it.
 */
public abstract class e_2<O> {
    private final Context context;
    private final a9.a_2<O> api;
    private final O options;
    private a9.a_2.f_2 client;

    protected e_2(Context context, a9.a_2<O> api, O options, a_2 settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    /** Runs the call with the client and a new completion source, and returns the source's task. */
    @SuppressWarnings("unchecked")
    protected <A, R> j_2<R> d(com.google.android.gms.common.api.internal.f_2<A, R> call) {
        k_2<R> source = new k_2<>();
        try {
            call.run((A) client(), source);
        } catch (RemoteException | RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private synchronized a9.a_2.f_2 client() {
        if (client == null) {
            client = api.getBuilder().d(context, Looper.getMainLooper(), new c9.d_2(), options, null, null);
        }
        return client;
    }

    /** The client's settings. */
    public static final class a_2 {
        public static final a_2 c = new a_2();
    }
}
