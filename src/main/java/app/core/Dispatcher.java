/*
 * Single-method contract that accepts an action to be run with the dependency graph.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Dispatcher {
    void dispatch(Function1<? super DependencyGraph, Unit> action);
}
