package identity.alias;

import gh.a_2;

import hh.l_2;

/**
 * Fixed message logged with the error when identify gives a failure outcome.
 */
final class PublishErrorMessage extends l_2<String> implements a_2<String> {
    public static final PublishErrorMessage INSTANCE = new PublishErrorMessage();

    PublishErrorMessage() {
        super(0);
    }

    @Override
    public final String a() {
        return "Error publishing alias";
    }
}
