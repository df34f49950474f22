/*
 * A static helper around UUID.randomUUID that returns the canonical hyphenated string. The private
 * constructor keeps the class from being instantiated.
 */
package app.core;

import java.util.UUID;

/**
 * Makes the random ids the graph gives users, sessions and devices.
 */
public final class UuidGenerator {
    private UuidGenerator() {
    }

    public static String randomUUIDString() {
        return UUID.randomUUID().toString();
    }
}
