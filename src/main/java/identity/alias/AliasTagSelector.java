package identity.alias;

import hh.k_2;
import hh.l_2;

import od.AliasRecord;

/**
 * Gives the tag of a record. It is used to join the tags for the success log.
 */
final class AliasTagSelector extends l_2<CharSequence> implements gh.l_2<AliasRecord, CharSequence> {
    public static final AliasTagSelector INSTANCE = new AliasTagSelector();

    AliasTagSelector() {
        super(1);
    }

    @Override
    public final CharSequence invoke(AliasRecord it) {
        k_2.f(it, "it");
        return it.getTag();
    }
}
