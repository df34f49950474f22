package app.events;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wrapper for a view id string; equals and hashCode depend only on that string.
 */
public final class ViewId {
    private final String s;

    private ViewId(String s) {
        this.s = s;
    }

    /**
     * of() does not call this check. For a ViewId holding null, hashCode() throws
     * NullPointerException.
     */
    public static String checkValue(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        return s;
    }

    public static final ViewId of(String s) {
        return new ViewId(s);
    }

    @Override
    public String toString() {
        return toStringImpl(s);
    }

    public static String toStringImpl(String s) {
        return "ViewId(s=" + s + ")";
    }

    @Override
    public int hashCode() {
        return hashCodeImpl(s);
    }

    public static int hashCodeImpl(String s) {
        return s.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return equalsImpl(s, object);
    }

    public final String getValue() {
        return s;
    }

    public static boolean equalsImpl(String s, Object object) {
        if (!(object instanceof ViewId)) {
            return false;
        }
        if (!Intrinsics.areEqual(s, ((ViewId) object).getValue())) {
            return false;
        }
        return true;
    }
}
