/*
 * Wraps a view id string in a value type whose equality, hash code and text form all come from
 * that string alone. Each instance method delegates to a static Impl helper that takes the raw
 * string, and those helpers also work on a bare string without a ViewId.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;

public final class ViewId {
    private final String value;

    private ViewId(String value) {
        this.value = value;
    }

    public static String checkValue(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return value;
    }

    public static final ViewId of(String value) {
        return new ViewId(value);
    }

    @Override
    public String toString() {
        return toStringImpl(value);
    }

    public static String toStringImpl(String value) {
        // Example: value home gives ViewId(value=home).
        return "ViewId(value=" + value + ")";
    }

    @Override
    public int hashCode() {
        return hashCodeImpl(value);
    }

    public static int hashCodeImpl(String value) {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return equalsImpl(value, object);
    }

    public final String getValue() {
        return value;
    }

    public static boolean equalsImpl(String value, Object object) {
        if (!(object instanceof ViewId)) {
            return false;
        }
        // areEqual compares the two strings with equals and treats two nulls as equal, so ViewIds
        // holding equal strings are equal.
        if (!Intrinsics.areEqual(value, ((ViewId) object).getValue())) {
            return false;
        }
        return true;
    }
}
