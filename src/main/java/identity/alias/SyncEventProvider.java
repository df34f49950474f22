/*
 * Passes AliasListener callbacks on to IdentityProvider. A null identity becomes an empty Option,
 * so clearing an alias deletes its tag. No metadata is passed on.
 */
package identity.alias;

import app.identity.AliasListener;

import errorreport.AppInfoProvider;

import java.util.Collections;
import arrow.core.OptionKt;


/**
 * The listener the SDK registers with the alias store and the host's alias providers: each change
 * of an alias goes on to the identity provider, which stores it off the caller's thread and
 * reports a failed write itself.
 */
public final class SyncEventProvider implements AliasListener {
    private final IdentityProvider identityProvider;

    public SyncEventProvider(IdentityProvider identityProvider, AppInfoProvider errorReporter) {
        this.identityProvider = identityProvider;
    }

    @Override
    public void onAliasChanged(String tag, String identity) {
        identityProvider.associateIdentity(OptionKt.toOption(identity), tag, Collections.emptyMap());
    }
}
