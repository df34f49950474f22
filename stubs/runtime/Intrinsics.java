package runtime;

/**
 * Adapter: Kotlin's Intrinsics under the name runtime.Intrinsics (the members of internal.Intrinsics).
 */
public final class Intrinsics extends internal.Intrinsics {
    private Intrinsics() {
    }
}
