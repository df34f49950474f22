/*
 * Single callback interface through which alias changes for a tag are delivered.
 */
package app.identity;

/**
 * Told when the user's identity under a tag changes; a null identity means the alias was removed.
 */
public interface AliasListener {
    void onAliasChanged(String tag, String identity);
}
