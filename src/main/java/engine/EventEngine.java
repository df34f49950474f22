/*
 * Event-side engine operations: adding or processing an event batch keyed by two strings, updating
 * event state from sync query states and two event lists, and refreshing lookalike data. Most take
 * a map of string lists, an id set and LookalikeData, and the batch and state updates also take an
 * int count.
 */
package engine;

import com.permutive.android.engine.model.Event;
import com.permutive.android.engine.model.LookalikeData;
import com.permutive.android.engine.model.QueryState;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EventEngine {
    void addEventBatch(String first, String second, List<Event> events);

    void processEventBatch(String first, String second, List<Event> events, Map<String, ? extends List<String>> values, Set<String> ids, LookalikeData lookalikeData, int count);

    void updateEventState(String first, String second, String third, Map<String, QueryState.EventSyncQueryState> states, List<Event> events, List<Event> otherEvents, Map<String, ? extends List<String>> values, Set<String> ids, LookalikeData lookalikeData, int count);

    void updateLookalikeData(String name, Map<String, ? extends List<String>> values, LookalikeData lookalikeData, Set<String> ids);
}
