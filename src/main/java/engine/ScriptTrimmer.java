package engine;

/**
 * Applies the same ph.m_2.x0 transform that fetched scripts get.
 */
final class ScriptTrimmer extends hh.l_2<String> implements gh.l_2<String, String> {
    public static final ScriptTrimmer INSTANCE = new ScriptTrimmer();

    ScriptTrimmer() {
        super(1);
    }

    @Override
    public final String invoke(String it) {
        return ph.m_2.x0(it).toString();
    }
}
