package w5;

import androidx.work.Logger;

/**
 * Adapter: WorkManager's Logger under its shrunken name.
 */
public final class h_2 {
    private h_2() {
    }

    public static String i(String tag) {
        return Logger.tagWithPrefix(tag);
    }
}
