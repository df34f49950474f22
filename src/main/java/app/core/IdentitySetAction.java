package app.core;

final class IdentitySetAction extends hh.l_2 implements gh.l_2 {
    final IdentityTracking identityTracking;
    final String identity;

    IdentitySetAction(IdentityTracking identityTracking, String identity) {
        super(1);
        this.identityTracking = identityTracking;
        this.identity = identity;
    }

    public final void setIdentity(final DependencyGraph it) {
        hh.k_2.f(it, "it");
        // Pending work is flushed first; the identity is then written to this tracker's
        // AliasStore, not to anything taken from the graph.
        this.identityTracking.flush();
        this.identityTracking.getAliasStore().setIdentity(identity);
    }

    @Override
    public Object invoke(Object p1) {
        this.setIdentity((DependencyGraph) p1);
        return ug.x_2.a;
    }
}
