/*
 * An action runs at once on the caller's thread when a graph is set. Otherwise it runs later, on
 * the thread that sets one. The lock covers only the field and the queue, and actions run outside
 * it.
 */
package app.core

/**
 * Holds the current dependency graph. An action dispatched while there is none waits, and the
 * waiting actions run in order once a graph is set.
 */
class DependencyHolder : Dispatcher {
    private val pending = mutableListOf<(DependencyGraph) -> Unit>()

    var graph: DependencyGraph? = null
        set(value) {
            val ready = synchronized(this) {
                field = value
                // Setting null keeps the queue, and its actions wait for the next non-null graph.
                // Copying and clearing under the lock makes each queued action run once.
                if (value == null) emptyList() else pending.toList().also { pending.clear() }
            }
            value?.let { graph -> ready.forEach { it.invoke(graph) } }
        }

    override fun dispatch(action: (DependencyGraph) -> Unit) {
        val current = synchronized(this) {
            // The check and the enqueue share the setter's lock, so an action cannot be queued
            // after the queue was drained for a graph that is already set.
            graph.also { if (it == null) pending.add(action) }
        }
        current?.let { action.invoke(it) }
    }
}
