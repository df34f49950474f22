/*
 * Implements ScriptSource by returning the script stream of the graph's workspace script provider,
 * which it resolves only when called.
 */
package app.core;

import engine.ScriptSource;

public final class UserIdSourceAdapter implements ScriptSource {
	final DependencyGraph graph;

	UserIdSourceAdapter(DependencyGraph graph) {
		super();
		this.graph = graph;
	}

	@Override
	public io.reactivex.Observable<String> getScriptStream() {
		return DependencyGraph.accessScriptProvider(graph).getScriptStream();
	}
}
