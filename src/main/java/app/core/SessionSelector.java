package app.core;

import identity.alias.SessionDataProvider;

/**
 * Stateless singleton that picks the session manager out of the dependency graph.
 */
final class SessionSelector extends hh.l_2<SessionDataProvider> implements gh.l_2<DependencyGraph, SessionDataProvider> {
    public static final SessionSelector INSTANCE = new SessionSelector();

    SessionSelector() {
        super(1);
    }

    @Override
    public final SessionDataProvider invoke(final DependencyGraph it) {
        hh.k_2.f(it, "it");
        return it.getSessionManager();
    }
}
