package ug;

import kotlin.NoWhenBranchMatchedException;

/**
 * Adapter: Kotlin's NoWhenBranchMatchedException under its shrunken name.
 */
public class m_2 extends NoWhenBranchMatchedException {
    public m_2() {
    }
}
