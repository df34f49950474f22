package identity.alias;

import com.permutive.android.identity.AliasProvider;

import tuples.f_2;

import hh.k_2;
import hh.l_2;

/**
 * Turns a provider into an entry. The tag always comes from the provider.
 */
final class ProviderToEntry extends l_2<AliasIdentityPublisher.AliasEntry> implements gh.l_2<AliasProvider, AliasIdentityPublisher.AliasEntry> {
    public static final ProviderToEntry INSTANCE = new ProviderToEntry();

    ProviderToEntry() {
        super(1);
    }

    @Override
    public final AliasIdentityPublisher.AliasEntry invoke(final AliasProvider aliasProvider) {
        k_2.f(aliasProvider, "provider");
        final class EntryForIdentity extends l_2<AliasIdentityPublisher.AliasEntry> implements gh.l_2<String, AliasIdentityPublisher.AliasEntry> {
            EntryForIdentity() {
                super(1);
            }

            @Override
            public final AliasIdentityPublisher.AliasEntry invoke(String it) {
                k_2.f(it, "it");
                return new AliasIdentityPublisher.AliasEntry(aliasProvider.getTag(), it);
            }
        }
        // The entry is built only through the provider's identity value.
        return (AliasIdentityPublisher.AliasEntry) f_2.c(aliasProvider.getIdentity()).c(new EntryForIdentity()).e();
    }
}
