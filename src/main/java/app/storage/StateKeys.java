/*
 * Central registry of typed keys into the SDK's persisted state. Each key is a singleton that
 * pairs a storage name with a reflected type. Asking a key for its preference binds that name to a
 * store from the factory, so callers never pass raw strings or types. String keys skip the typed
 * store and use the factory's string store instead.
 */
package app.storage;

import com.permutive.android.engine.model.LookalikeData;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.state.PersistedState;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * Every key of the SDK's state store with the type of its value. All keys share one key space,
 * so their names differ.
 */
public final class StateKeys {
    private StateKeys() {
    }

    /**
     * A named value of type T; its preference reads and writes it through a store of the factory.
     */
    public abstract static class Key<T> {
        /**
         * The storage name. It is package-private so StringKey can reuse it when it swaps in the
         * string store. Renaming it points the key at a different entry, so values stored under
         * the old name are no longer read.
         */
        final String name;
        /**
         * Must describe T exactly, since the store is built from this type and then used as a
         * store of T without any check.
         */
        private final Type type;

        Key(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public Preference<T> preference(StoreFactory store) {
            // A new preference is built on every call; the key itself holds neither a store nor a
            // value.
            return new StoredValue<>(name, store.<T>forType(type));
        }
    }

    /**
     * A text value, stored as it is.
     */
    public abstract static class StringKey extends Key<String> {
        StringKey(String name) {
            super(name, String.class);
        }

        @Override
        public Preference<String> preference(StoreFactory store) {
            // Overrides the typed path, so the String.class passed to super is never used by this
            // key's preference.
            return new StoredValue<>(name, store.forStrings());
        }
    }

    /**
     * These three helpers give Moshi the element types; a bare List.class, Map.class or Pair.class
     * would not say what the entries hold.
     */
    private static Type listOf(Type element) {
        return Types.newParameterizedType(List.class, element);
    }

    private static Type mapOf(Type key, Type value) {
        return Types.newParameterizedType(Map.class, key, value);
    }

    private static Type pairOf(Type first, Type second) {
        return Types.newParameterizedType(Pair.class, first, second);
    }

    /** The current segments. */
    public static final class SegmentsKey extends Key<List<Integer>> {
        /**
         * The only instance; the private constructor keeps each key to one object.
         */
        public static final SegmentsKey instance = new SegmentsKey();

        private SegmentsKey() {
            super("segments", listOf(Integer.class));
        }
    }

    /** The current reactions: segment ids by reaction. */
    public static final class SegmentIdMapKey extends Key<Map<String, List<Integer>>> {
        public static final SegmentIdMapKey instance = new SegmentIdMapKey();

        private SegmentIdMapKey() {
            super("reactions", mapOf(String.class, listOf(Integer.class)));
        }
    }

    public static final class UserIdKey extends StringKey {
        public static final UserIdKey instance = new UserIdKey();

        private UserIdKey() {
            super("userId");
        }
    }

    public static final class SessionIdKey extends StringKey {
        public static final SessionIdKey instance = new SessionIdKey();

        private SessionIdKey() {
            super("sessionId");
        }
    }

    /** Time of the session's last activity, in ms. */
    public static final class SessionTimeKey extends Key<Long> {
        public static final SessionTimeKey instance = new SessionTimeKey();

        private SessionTimeKey() {
            super("sessionTime", Long.class);
        }
    }

    /** A user id with that user's metric chance (1..100). */
    public static final class MetricChanceKey extends Key<Pair<String, Integer>> {
        public static final MetricChanceKey instance = new MetricChanceKey();

        private MetricChanceKey() {
            // Storing the user id with the chance lets a reader tell whether the chance was drawn
            // for the current user.
            super("metricChance", pairOf(String.class, Integer.class));
        }
    }

    /** The random number (1..100) that selects state sync. */
    public static final class RandomNumberKey extends Key<Integer> {
        public static final RandomNumberKey instance = new RandomNumberKey();

        private RandomNumberKey() {
            // Unlike the metric chance, this value is not paired with a user id.
            super("randomNumber", Integer.class);
        }
    }

    public static final class DeviceIdKey extends StringKey {
        public static final DeviceIdKey instance = new DeviceIdKey();

        private DeviceIdKey() {
            super("deviceId");
        }
    }

    public static final class LookalikeDataKey extends Key<LookalikeData> {
        public static final LookalikeDataKey instance = new LookalikeDataKey();

        private LookalikeDataKey() {
            super("lookalikeData", LookalikeData.class);
        }
    }

    /** The aliases third-party data was fetched for, with that data. */
    public static final class SoltaVanKey extends Key<Pair<Map<String, String>, Map<String, List<String>>>> {
        /**
         * The storage name is "thirdPartyData"; only that string, not the class name, decides
         * which entry is read.
         */
        public static final SoltaVanKey instance = new SoltaVanKey();

        private SoltaVanKey() {
            // Changing this type changes how text already stored under the name is parsed.
            super("thirdPartyData", pairOf(mapOf(String.class, String.class), mapOf(String.class, listOf(String.class))));
        }
    }

    /** A user id with the time of the latest event fetched for that user. */
    public static final class LatestFetchedEventTimeKey extends Key<Pair<String, Date>> {
        public static final LatestFetchedEventTimeKey instance = new LatestFetchedEventTimeKey();

        private LatestFetchedEventTimeKey() {
            // Date is the only time held as a Date here; the other times are Long milliseconds, so
            // the two are not interchangeable.
            super("latestFetchedEventTime", pairOf(String.class, Date.class));
        }
    }

    /** A user id with the time (ms) of that user's last event fetch. */
    public static final class LastEventFetchKey extends Key<Pair<String, Long>> {
        public static final LastEventFetchKey instance = new LastEventFetchKey();

        private LastEventFetchKey() {
            super("lastEventFetch", pairOf(String.class, Long.class));
        }
    }

    /** A user id with the query states of the event sync engine. */
    public static final class EventSyncQueryStatesKey extends Key<Pair<String, Map<String, QueryState.EventSyncQueryState>>> {
        public static final EventSyncQueryStatesKey instance = new EventSyncQueryStatesKey();

        private EventSyncQueryStatesKey() {
            // The map is keyed by query id and holds the event sync engine's state type; the state
            // sync key below uses its own type under a different name.
            super("eventSyncQueryStates", pairOf(String.class, mapOf(String.class, QueryState.EventSyncQueryState.class)));
        }
    }

    /** The query states last sent to the server. */
    public static final class PersistedStateKey extends Key<PersistedState> {
        public static final PersistedStateKey instance = new PersistedStateKey();

        private PersistedStateKey() {
            // Not tied to a user id, unlike the other query-state keys.
            super("persistedState", PersistedState.class);
        }
    }

    /** A user id with the external state last synced for that user. */
    public static final class LastSyncedStateKey extends Key<Pair<String, String>> {
        public static final LastSyncedStateKey instance = new LastSyncedStateKey();

        private LastSyncedStateKey() {
            super("lastSyncedState", pairOf(String.class, String.class));
        }
    }

    /** A user id with the legacy external state. */
    public static final class LegacyStateKey extends Key<Pair<String, String>> {
        public static final LegacyStateKey instance = new LegacyStateKey();

        private LegacyStateKey() {
            // Same shape as the last-synced key but a separate entry; their names keep them apart
            // in the shared key space.
            super("legacyState", pairOf(String.class, String.class));
        }
    }

    /** A user id with the query states of the state sync engine. */
    public static final class StateSyncQueryStatesKey extends Key<Pair<String, Map<String, QueryState.StateSyncQueryState>>> {
        public static final StateSyncQueryStatesKey instance = new StateSyncQueryStatesKey();

        private StateSyncQueryStatesKey() {
            super("stateSyncQueryStates", pairOf(String.class, mapOf(String.class, QueryState.StateSyncQueryState.class)));
        }
    }

    public static final class StateSyncScriptKey extends StringKey {
        public static final StateSyncScriptKey instance = new StateSyncScriptKey();

        private StateSyncScriptKey() {
            super("stateSyncScript");
        }
    }

    public static final class EventSyncScriptKey extends StringKey {
        public static final EventSyncScriptKey instance = new EventSyncScriptKey();

        private EventSyncScriptKey() {
            super("eventSyncScript");
        }
    }
}
