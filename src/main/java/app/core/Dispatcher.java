package app.core;

/**
 * Accepts actions that take the dependency graph; when they run is left to the implementation.
 */
public interface Dispatcher {
    void dispatch(gh.l_2<? super DependencyGraph, ug.x_2> action);
}
