/*
 * Gives any implementer a dispatch method that forwards an action taking the dependency graph to
 * the Dispatcher it supplies; when and on which thread the action runs is left to that Dispatcher.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public interface Dispatchable {
    Dispatcher getDispatcher();

    default void dispatch(Function1<? super DependencyGraph, Unit> func) { DispatchableKt.dispatch(this, func); }

    final class DispatchableKt {
        public static void dispatch(final Dispatchable dispatchable, final Function1<? super DependencyGraph, Unit> func) {
            Intrinsics.checkNotNullParameter(dispatchable, "this");
            Intrinsics.checkNotNullParameter(func, "func");
            dispatchable.getDispatcher().dispatch(func);
        }
    }
}
