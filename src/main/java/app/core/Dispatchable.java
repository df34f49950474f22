package app.core;

public interface Dispatchable {
    Dispatcher getDispatcher();

    default void dispatch(gh.l_2<? super DependencyGraph, ug.x_2> func) { DispatchableKt.dispatch(this, func); }

    final class DispatchableKt {
        /**
         * The default dispatch path hands the action straight to the Dispatcher and never runs it
         * here.
         */
        public static void dispatch(final Dispatchable dispatchable, final gh.l_2<? super DependencyGraph, ug.x_2> func) {
            hh.k_2.f(dispatchable, "this");
            hh.k_2.f(func, "func");
            dispatchable.getDispatcher().dispatch(func);
        }
    }
}
