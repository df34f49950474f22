/*
 * Declares the sink that ties an optional identity to a tag with metadata, plus a static helper
 * that fills in default metadata for Java callers. The helper takes a bit mask of omitted
 * arguments and a marker that must be null.
 */
package identity.alias;


import java.util.Map;

import kotlin.collections.MapsKt;
import arrow.core.Option;

public interface AliasStorage {

    /**
     * Associates identity with the tag, together with the metadata.
     */
    void associateIdentity(Option<String> identity, String tag, Map<String, ?> metadata);

    final class AliasStorageDefaults {
        // Bit 4 of the mask selects an empty metadata map.
        public static void associateIdentity(AliasStorage storage, Option identity, String tag, Map metadata, int mask, Object marker) {
            Map metaData = metadata;
            // A non-null marker always throws, so callers pass null here.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: associateIdentity");
            } else {
                // With this bit set, whatever metadata was passed, null included, is replaced by
                // an empty map; without it the given map goes on unchanged.
                if ((mask & 4) != 0) {
                    metaData = MapsKt.emptyMap();
                }
                storage.associateIdentity(identity, tag, metaData);
            }
        }
    }
}
