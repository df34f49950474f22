package engine;

/**
 * Supplies the fixed message passed to the error handler for script fetches.
 */
final class DefaultErrorMessage extends hh.l_2<String> implements gh.a_2<String> {
    public static final DefaultErrorMessage INSTANCE = new DefaultErrorMessage();

    DefaultErrorMessage() {
        super(0);
    }

    @Override
    public final String a() {
        return "Error retrieving script";
    }
}
