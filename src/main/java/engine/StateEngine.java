/*
 * Declares state-side engine operations: clearing named state, ingesting events, syncing, merging,
 * snapshotting and persisting query state, setting environment values, updating queries and
 * lookalike data, and updating external state. Defaults holds a static helper that fills in the
 * default for updateExternalState's flag before calling the instance method.
 */
package engine;

import com.permutive.android.engine.model.Event;
import com.permutive.android.engine.model.LookalikeData;
import com.permutive.android.engine.model.QueryState;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface StateEngine {

    public static final class Defaults {
        // Bridge for the default argument: bit 2 of the mask selects the default value true
        public static String updateExternalState(StateEngine engine, String externalStateName, boolean isJson, int mask, Object marker) {
            // A non-null marker stands for a super call, which this helper rejects by throwing.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateExternalState");
            }
            // Example: mask 2 calls updateExternalState(name, true) whatever isJson holds, mask 3
            // also forces true because bit value 2 is set, and mask 0 passes isJson through
            // unchanged.
            return engine.updateExternalState(externalStateName, (mask & 2) != 0 ? true : isJson);
        }
    }

    void clearState(String name);

    void ingestEvents(List<Event> events);

    String mergeStates(Map<String, QueryState.StateSyncQueryState> current, Map<String, QueryState.StateSyncQueryState> incoming);

    kotlin.Pair<Map<String, QueryState.StateSyncQueryState>, String> getStateSnapshot();

    void persistStates(Map<String, QueryState.StateSyncQueryState> states);

    void setEnvironmentValue(String key, String value);

    void syncStates(Map<String, QueryState.StateSyncQueryState> states);

    void updateEventQuery(String first, String second, String third, Map<String, ? extends List<String>> values, Set<String> ids, LookalikeData lookalikeData);

    void updateLookalikeData(String name, Map<String, ? extends List<String>> values, LookalikeData lookalikeData, Set<String> ids);

    void updateQuery(String first, String second, Map<String, ? extends List<String>> values, Set<String> ids, LookalikeData lookalikeData);

    void updateQueryWithLookalike(String first, String second, Map<String, ? extends List<String>> values, Set<String> ids, LookalikeData lookalikeData);

    String updateExternalState(String externalStateName, boolean isJson);
}
