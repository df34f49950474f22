package kh;

import kotlin.random.Random;

/**
 * Adapter: Kotlin's Random under its shrunken name (static b the default generator, d nextInt).
 */
public final class c_2 {
    public static final c_2 b = new c_2(Random.Default);

    private final Random random;

    private c_2(Random random) {
        this.random = random;
    }

    public int d(int until) {
        return random.nextInt(until);
    }
}
