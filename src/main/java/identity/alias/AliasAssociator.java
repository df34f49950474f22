/*
 * Stores each alias from a list through the injected storage, tying its identity to its tag with
 * empty metadata.
 */
package identity.alias;

import com.permutive.android.Alias;


import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import arrow.core.OptionKt;

public final class AliasAssociator {

    private final AliasStorage storage;

    public AliasAssociator(AliasStorage aliasStorage) {
        Intrinsics.checkNotNullParameter(aliasStorage, "aliasStorage");
        this.storage = aliasStorage;
    }

    public final void associateAliases(List<Alias> list) {
        Intrinsics.checkNotNullParameter(list, "aliases");
        for (Alias alias : list) {
            // Null metadata with mask 4 makes AliasStorageDefaults use an empty map instead, and
            // toOption turns a null identity into an empty Option.
            AliasStorage.AliasStorageDefaults.associateIdentity(this.storage, OptionKt.toOption(alias.getIdentity()), alias.getTag(), null, 4, null);
        }
    }
}
