package ug;

import kotlin.Unit;

/**
 * Adapter: holder of Kotlin's Unit under its shrunken name (static a = Unit.INSTANCE). Unit is a
 * final object, so the name stands for it only as a type argument.
 */
public final class x_2 {
    public static final Unit a = Unit.INSTANCE;

    private x_2() {
    }
}
