/*
 * Holds one alias row as an immutable Room entity keyed by tag, with value equality over both
 * fields.
 */
package entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the aliases table: the user's identity under a tag, one per tag.
 */
@Entity(tableName = "aliases")
public final class AliasRecord {
    /**
     * As the primary key, the tag lets the replacing insert keep one row per tag.
     */
    @PrimaryKey
    @NonNull
    private final String tag;

    @NonNull
    private final String identity;

    public AliasRecord(@NonNull String tag, @NonNull String identity) {
        this.tag = tag;
        this.identity = identity;
    }

    @NonNull
    public String getTag() {
        return tag;
    }

    @NonNull
    public String getIdentity() {
        return identity;
    }

    /** Rows are equal by value, so a stream of the table can skip a repeat. */
    @Override
    public boolean equals(Object other) {
        // Both fields are compared, so two rows with the same tag but a different identity are not
        // equal.
        return other instanceof AliasRecord && tag.equals(((AliasRecord) other).tag)
                && identity.equals(((AliasRecord) other).identity);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal rows also have equal hashes.
        return 31 * tag.hashCode() + identity.hashCode();
    }

    @Override
    public String toString() {
        return "AliasRecord(tag=" + tag + ", identity=" + identity + ")";
    }
}
