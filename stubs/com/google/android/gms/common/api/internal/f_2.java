package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import b9.h_2;
import y9.k_2;

/**
 * Stand-in for the Play-services API call (the services can't be bound here): the remote call to
 * run with the client and a completion source, and the features it needs.
 */
public final class f_2<A, R> {
    private final h_2<A, k_2<R>> call;
    private final Object[] features;
    private final boolean autoResolve;

    private f_2(h_2<A, k_2<R>> call, Object[] features, boolean autoResolve) {
        this.call = call;
        this.features = features;
        this.autoResolve = autoResolve;
    }

    public static <A, R> a_2<A, R> a() {
        return new a_2<>();
    }

    public void run(A client, k_2<R> source) throws RemoteException {
        call.accept(client, source);
    }

    public Object[] getFeatures() {
        return features;
    }

    /** Builds a call. */
    public static final class a_2<A, R> {
        private h_2<A, k_2<R>> call;
        private Object[] features = new Object[0];
        private boolean autoResolve = true;

        public a_2<A, R> d(Object... features) {
            this.features = features;
            return this;
        }

        public a_2<A, R> c(boolean autoResolve) {
            this.autoResolve = autoResolve;
            return this;
        }

        public a_2<A, R> b(h_2<A, k_2<R>> call) {
            this.call = call;
            return this;
        }

        /**
         * Builds even when no remote call was set, so run then fails with a NullPointerException,
         * whereas the Play-services builder refuses such a build.
         */
        public f_2<A, R> a() {
            return new f_2<>(call, features, autoResolve);
        }
    }
}
