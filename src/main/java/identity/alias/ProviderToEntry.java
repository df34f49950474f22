/*
 * Turns an alias provider into an entry of its tag and current identity, or into null when it has
 * no identity, so mapNotNull in providerEntries drops it. The identity is read once per call,
 * wrapped in an Option, mapped to an entry and unwrapped with orNull.
 */
package identity.alias;

import com.permutive.android.identity.AliasProvider;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import arrow.core.OptionKt;

final class ProviderToEntry extends Lambda<AliasIdentityPublisher.AliasEntry> implements Function1<AliasProvider, AliasIdentityPublisher.AliasEntry> {
    public static final ProviderToEntry INSTANCE = new ProviderToEntry();

    ProviderToEntry() {
        super(1);
    }

    @Override
    public final AliasIdentityPublisher.AliasEntry invoke(final AliasProvider aliasProvider) {
        Intrinsics.checkNotNullParameter(aliasProvider, "provider");
        final class EntryForIdentity extends Lambda<AliasIdentityPublisher.AliasEntry> implements Function1<String, AliasIdentityPublisher.AliasEntry> {
            EntryForIdentity() {
                super(1);
            }

            @Override
            public final AliasIdentityPublisher.AliasEntry invoke(String it) {
                Intrinsics.checkNotNullParameter(it, "it");
                return new AliasIdentityPublisher.AliasEntry(aliasProvider.getTag(), it);
            }
        }
        // Example: identity "x" with tag "t" yields AliasEntry(t, x); a null identity gives None,
        // which orNull turns into null.
        return OptionKt.toOption(aliasProvider.getIdentity()).map(new EntryForIdentity()).orNull();
    }
}
