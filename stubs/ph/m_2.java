package ph;

import kotlin.text.StringsKt;

/**
 * Adapter: Kotlin's StringsKt under its shrunken name (h trimMargin$default, x0 trim). h is a plain
 * method, since Java cannot call Kotlin's synthetic bridge.
 */
public final class m_2 {
    private m_2() {
    }

    /** trimMargin with the default margin prefix "|" when bit 1 of mask is set. */
    public static String h(String text, String marginPrefix, int mask, Object marker) {
        if ((mask & 1) != 0) {
            marginPrefix = "|";
        }
        return StringsKt.trimMargin(text, marginPrefix);
    }

    public static CharSequence x0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
