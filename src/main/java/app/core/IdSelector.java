package app.core;

import identity.alias.SessionDataProvider;

/**
 * Stateless singleton that reads the session id from a session data provider.
 */
final class IdSelector extends hh.l_2<String> implements gh.l_2<SessionDataProvider, String> {
    public static final IdSelector INSTANCE = new IdSelector();

    IdSelector() {
        super(1);
    }

    @Override
    public final String invoke(final SessionDataProvider it) {
        hh.k_2.f(it, "it");
        return it.getUserId();
    }
}
