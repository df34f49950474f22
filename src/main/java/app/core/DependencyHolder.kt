package app.core

/**
 * Holds the current dependency graph. An action dispatched while there is none waits, and the
 * waiting actions run in order once a graph is set.
 */
class DependencyHolder : Dispatcher {
    // Star-projected, as the actions' Java bodies return kotlin.Unit rather than the phantom result type.
    private val pending = mutableListOf<gh.l_2<in DependencyGraph, *>>()

    var graph: DependencyGraph? = null
        set(value) {
            val ready = synchronized(this) {
                field = value
                if (value == null) emptyList() else pending.toList().also { pending.clear() }
            }
            value?.let { graph -> ready.forEach { it.invoke(graph) } }
        }

    override fun dispatch(action: gh.l_2<in DependencyGraph, ug.x_2>) {
        val waiting: gh.l_2<in DependencyGraph, *> = action
        val current = synchronized(this) {
            graph.also { if (it == null) pending.add(waiting) }
        }
        current?.let { waiting.invoke(it) }
    }
}
