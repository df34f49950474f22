package i3;

import java.util.List;

/** Adapter: the default members of media3's Extractor for an r_2. */
public final class q_2 {
    private q_2() {
    }

    /** No sniff failure details. */
    public static List a(r_2 extractor) {
        return java.util.Collections.emptyList();
    }

    /** The extractor is its own underlying implementation. */
    public static r_2 b(r_2 extractor) {
        return extractor;
    }
}
