/*
 * Dispatched action made by IdentityTrackingKt.identify; run with the dependency graph, it flushes
 * the host and then stores the captured identity in the identity tracker's alias store.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class IdentitySetAction extends Lambda implements Function1 {
    final IdentityTracking identityTracking;
    final String identity;

    IdentitySetAction(IdentityTracking identityTracking, String identity) {
        super(1);
        this.identityTracking = identityTracking;
        this.identity = identity;
    }

    public final void setIdentity(final DependencyGraph it) {
        Intrinsics.checkNotNullParameter(it, "it");
        this.identityTracking.flush();
        // The graph argument is only null-checked; the alias store comes from the tracker, not
        // from the graph.
        this.identityTracking.getAliasStore().setIdentity(identity);
    }

    @Override
    public Object invoke(Object p1) {
        this.setIdentity((DependencyGraph) p1);
        return Unit.INSTANCE;
    }
}
