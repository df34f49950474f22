package app.core;

import app.memory.Resumable;

public interface Host {
    Resumable getDelegate();

    default void flush() { HostKt.flush(this); }

    final class HostKt {
        /**
         * Forwards to the delegate, so every Host flushes exactly as its delegate does.
         */
        public static void flush(final Host host) {
            hh.k_2.f(host, "this");
            host.getDelegate().resume();
        }
    }
}
