package a5;

import android.database.Cursor;

/**
 * Adapter: Room's CursorUtil under the name a5.CursorUtil (e getColumnIndexOrThrow).
 */
public final class CursorUtil {
    private CursorUtil() {
    }

    public static int e(Cursor cursor, String name) {
        return androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, name);
    }
}
