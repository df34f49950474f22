package identity.alias;


import java.util.Map;

import kotlin.collections.MapsKt;
import arrow.core.Option;

public interface AliasStorage {

    /**
     * Associates identity for the tag str, together with the metadata map.
     */
    void associateIdentity(Option<String> result, String str, Map<String, ?> map);

    final class AliasStorageDefaults {
        // Bit 4 of the mask selects an empty metadata map.
        public static void associateIdentity(AliasStorage storage, Option result, String str, Map map, int i, Object obj) {
            Map metaData = map;
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: associateIdentity");
            } else {
                if ((i & 4) != 0) {
                    metaData = MapsKt.emptyMap();
                }
                storage.associateIdentity(result, str, metaData);
            }
        }
    }
}
