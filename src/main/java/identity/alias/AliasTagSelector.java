/*
 * Maps an alias record to its tag; it is the per-item text for joinToString in the success log of
 * AliasIdentityPublisher.
 */
package identity.alias;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import entities.AliasRecord;
import kotlin.jvm.functions.Function1;

final class AliasTagSelector extends Lambda<CharSequence> implements Function1<AliasRecord, CharSequence> {
    public static final AliasTagSelector INSTANCE = new AliasTagSelector();

    AliasTagSelector() {
        super(1);
    }

    @Override
    public final CharSequence invoke(AliasRecord it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getTag();
    }
}
