/*
 * Action built by IdentityTrackingKt.setAliases and handed to the dispatcher. When it runs with
 * the dependency graph, it flushes pending host work and then gives the captured aliases to the
 * graph's alias associator.
 */
package app.core;

import com.permutive.android.Alias;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class AliasesSetAction extends Lambda implements Function1 {
    final IdentityTracking identityTracking;
    final List<Alias> aliases;

    AliasesSetAction(IdentityTracking identityTracking, List<Alias> aliases) {
        super(1);
        this.identityTracking = identityTracking;
        this.aliases = aliases;
    }

    public final void setAliases(final DependencyGraph it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Flushing resumes the host's delegate through Host.HostKt.flush, and it comes before the
        // associator call on every run.
        this.identityTracking.flush();
        it.getAliasAssociator().associateAliases(aliases);
    }

    @Override
    public Object invoke(Object p1) {
        this.setAliases((DependencyGraph) p1);
        return Unit.INSTANCE;
    }
}
