package ug;

import kotlin.Lazy;

/**
 * Adapter: Kotlin's Lazy under its shrunken name.
 */
public interface h_2<T> extends Lazy<T> {
}
