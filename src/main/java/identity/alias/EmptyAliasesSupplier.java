package identity.alias;

import gh.a_2;

import hh.l_2;

import java.util.List;

import od.AliasRecord;

import vg.o_2;

/**
 * Supplies the fallback that fetchAliases gives to g6.b_2.b beside the success mapping.
 */
final class EmptyAliasesSupplier extends l_2<List<? extends AliasRecord>> implements a_2<List<? extends AliasRecord>> {
    public static final EmptyAliasesSupplier INSTANCE = new EmptyAliasesSupplier();

    EmptyAliasesSupplier() {
        super(0);
    }

    @Override
    public final List<AliasRecord> a() {
        return o_2.k();
    }
}
