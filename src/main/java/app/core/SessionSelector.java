/*
 * Stateless shared function from the dependency graph to its session manager, used as the first
 * map step in AudienceStateKt.getId before IdSelector reads the user id.
 */
package app.core;

import identity.alias.SessionDataProvider;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SessionSelector extends Lambda<SessionDataProvider> implements Function1<DependencyGraph, SessionDataProvider> {
    public static final SessionSelector INSTANCE = new SessionSelector();

    SessionSelector() {
        super(1);
    }

    @Override
    public final SessionDataProvider invoke(final DependencyGraph it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getSessionManager();
    }
}
