/*
 * Returns a new empty alias list each time it is invoked.
 */
package identity.alias;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import java.util.List;

import entities.AliasRecord;

import kotlin.collections.CollectionsKt;

/**
 * Supplies the fallback that fetchAliases gives to getOrElse beside the success mapping.
 */
final class EmptyAliasesSupplier extends Lambda<List<? extends AliasRecord>> implements Function0<List<? extends AliasRecord>> {
    /**
     * One shared instance suffices because the class has no fields.
     */
    public static final EmptyAliasesSupplier INSTANCE = new EmptyAliasesSupplier();

    EmptyAliasesSupplier() {
        super(0);
    }

    @Override
    public final List<AliasRecord> invoke() {
        return CollectionsKt.emptyList();
    }
}
