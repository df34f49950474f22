package core;

import kotlin.NoWhenBranchMatchedException;

/**
 * Adapter: Kotlin's NoWhenBranchMatchedException under the name core.UnexpectedValueException.
 */
public class UnexpectedValueException extends NoWhenBranchMatchedException {
    public UnexpectedValueException() {
    }
}
