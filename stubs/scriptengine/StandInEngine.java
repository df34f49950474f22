package scriptengine;

import com.permutive.android.engine.model.Environment;
import com.permutive.android.engine.model.Event;
import com.permutive.android.engine.model.QueryState.StateSyncQueryState;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import engine.Engine;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import soltavan.ThirdPartyRecorder;

/**
 * Stand-in for the script engine the SDK's caller supplies, which can't be had here. Its script is
 * JSON text mapping query ids to event names ({"1001": "Pageview"}): a query holds once an event of
 * its name was seen, and its state counts those events. A query whose value is
 * "tpd:<provider>/<segment>" holds while the environment's third-party data lists that segment under
 * that provider, and its state carries that usage under ThirdPartyRecorder.USAGE_KEY as
 * {"<provider>": ["<segment>"]}; these are evaluated whenever the environment is set or updated.
 * After each change it reports all query states as JSON through the first callback; a script it
 * can't read goes to the second.
 */
public final class StandInEngine implements Engine {
    private static final String THIRD_PARTY = "tpd:";
    private final JsonAdapter<Map<String, String>> scriptAdapter;
    private final JsonAdapter<Map<String, StateSyncQueryState>> statesAdapter;
    private Map<String, String> queries = Map.of();
    private Map<String, StateSyncQueryState> states = new LinkedHashMap<>();
    private Environment environment;
    private String external = "{}";
    private Function1<? super String, Unit> onStates;
    private Function1<? super String, Unit> onError;

    StandInEngine(Moshi moshi) {
        scriptAdapter = moshi.adapter(Types.newParameterizedType(Map.class, String.class, String.class));
        statesAdapter = moshi.adapter(Types.newParameterizedType(Map.class, String.class, StateSyncQueryState.class));
    }

    @Override
    public Set<String> getSyncedQueryIds() {
        return states.keySet();
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
        for (Map.Entry<String, String> query : queries.entrySet()) {
            if (query.getValue().startsWith(THIRD_PARTY)) {
                evaluateThirdParty(query.getKey(), query.getValue().substring(THIRD_PARTY.length()));
            }
        }
        report();
    }

    /** Holds the query with its usage while the environment lists "<provider>/<segment>"; else drops its state. */
    private void evaluateThirdParty(String id, String providerAndSegment) {
        String[] parts = providerAndSegment.split("/", 2);
        List<String> segments = parts.length == 2 ? environment.getThirdPartyData().get(parts[0]) : null;
        if (segments != null && segments.contains(parts[1])) {
            Map<String, Object> usage = Map.of(parts[0], List.of(parts[1]));
            states.put(id, new StateSyncQueryState(Map.of(ThirdPartyRecorder.USAGE_KEY, usage), true));
        } else {
            states.remove(id);
        }
    }

    @Override
    public void updateEnvironment(Environment environment) {
        setEnvironment(environment);
    }

    @Override
    public void resetEnvironment(Environment environment) {
        states = new LinkedHashMap<>();
        setEnvironment(environment);
    }

    @Override
    public void setCallbacks(Function1<? super String, Unit> firstCallback, Function1<? super String, Unit> secondCallback) {
        onStates = firstCallback;
        onError = secondCallback;
    }

    @Override
    public Object getQueryResult(String query) {
        StateSyncQueryState state = states.get(query);
        return state == null ? null : state.getResult();
    }

    /** Loads the script; the states of queries it no longer has are dropped. */
    @Override
    public void removeQuery(String query) {
        try {
            queries = scriptAdapter.fromJson(query);
            states.keySet().retainAll(queries.keySet());
        } catch (IOException | RuntimeException e) {
            onError.invoke("Cannot read the script: " + e.getMessage());
        }
    }

    @Override
    public void ingestEvents(List<Event> events) {
        for (Event event : events) {
            for (Map.Entry<String, String> query : queries.entrySet()) {
                if (query.getValue().equals(event.getName())) {
                    StateSyncQueryState old = states.get(query.getKey());
                    Object count = old == null ? null : old.getState().get("count");
                    double seen = count instanceof Number ? ((Number) count).doubleValue() : 0.0;
                    states.put(query.getKey(), new StateSyncQueryState(Map.of("count", seen + 1), true));
                }
            }
        }
        report();
    }

    /** The given states of the script's queries replace those the engine has; others are dropped. */
    @Override
    public void syncQueryStates(Map<String, StateSyncQueryState> states) {
        for (Map.Entry<String, StateSyncQueryState> entry : states.entrySet()) {
            if (queries.containsKey(entry.getKey())) {
                this.states.put(entry.getKey(), entry.getValue());
            }
        }
        report();
    }

    /** The entries of current that differ from incoming, "{}" when none do. */
    @Override
    public String mergeStates(Map<String, StateSyncQueryState> current, Map<String, StateSyncQueryState> incoming) {
        Map<String, StateSyncQueryState> changed = new LinkedHashMap<>();
        for (Map.Entry<String, StateSyncQueryState> entry : current.entrySet()) {
            if (!entry.getValue().equals(incoming.get(entry.getKey()))) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return statesAdapter.toJson(changed);
    }

    /** The query states as JSON and the external state. */
    @Override
    public Pair<String, String> getVersionPair() {
        return new Pair<>(statesAdapter.toJson(states), external);
    }

    @Override
    public void persistStates(Map<String, StateSyncQueryState> states) {
        syncQueryStates(states);
    }

    @Override
    public void pushEvents(List<Event> events) {
        ingestEvents(events);
    }

    /** Takes the external state and gives it back. */
    @Override
    public String getQueryLabel(String query) {
        external = query;
        return external;
    }

    /** Holds nothing that needs closing. */
    @Override
    public void close() {
    }

    private void report() {
        if (onStates != null) {
            onStates.invoke(statesAdapter.toJson(states));
        }
    }
}
