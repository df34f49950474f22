package app.core;

import com.permutive.android.Alias;
import java.util.List;

final class AliasesSetAction extends hh.l_2 implements gh.l_2 {
    final IdentityTracking identityTracking;
    final List<Alias> aliases;

    AliasesSetAction(IdentityTracking identityTracking, List<Alias> aliases) {
        super(1);
        this.identityTracking = identityTracking;
        this.aliases = aliases;
    }

    public final void setAliases(final DependencyGraph it) {
        hh.k_2.f(it, "it");
        this.identityTracking.flush();
        // After the flush, aliases go to the graph's alias provider, whereas identify writes to
        // the tracker's own AliasStore.
        it.getApiRequestFactory().associateAliases(aliases);
    }

    @Override
    public Object invoke(Object p1) {
        this.setAliases((DependencyGraph) p1);
        return ug.x_2.a;
    }
}
