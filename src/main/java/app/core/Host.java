package app.core;

import memory.FlushDelegate;

public interface Host {
    FlushDelegate getDelegate();

    void flush();

    final class HostKt {
        /**
         * Forwards to the delegate, so every Host flushes exactly as its delegate does.
         */
        public static void flush(final Host host) {
            hh.k_2.f(host, "this");
            host.getDelegate().flush();
        }
    }
}
