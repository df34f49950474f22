/*
 * flush calls resume on the Resumable delegate the implementer supplies; the dispatched actions in
 * these files call it before touching the graph, apart from the content id action.
 */
package app.core;

import app.memory.Resumable;
import kotlin.jvm.internal.Intrinsics;

public interface Host {
    Resumable getDelegate();

    default void flush() { HostKt.flush(this); }

    final class HostKt {
        public static void flush(final Host host) {
            Intrinsics.checkNotNullParameter(host, "this");
            host.getDelegate().resume();
        }
    }
}
