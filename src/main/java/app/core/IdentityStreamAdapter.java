/*
 * Implements IdentityStreamSource by returning the identity stream of the graph's session manager,
 * which it resolves on each call.
 */
package app.core;

import identity.alias.IdentityStreamSource;

public final class IdentityStreamAdapter implements IdentityStreamSource {
	final DependencyGraph graph;

	IdentityStreamAdapter(DependencyGraph graph) {
		super();
		this.graph = graph;
	}

	@Override
	public io.reactivex.Observable<String> observeIdentity() {
		return graph.getSessionManager().observeIdentity();
	}
}
