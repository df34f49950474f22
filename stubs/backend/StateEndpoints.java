package backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in backend: the state sync of the API. POST /state merges the query-state
 * delta it is sent into the user's state and answers with that state and its version (lastSeen),
 * or with null when the delta changes nothing, the device has seen that version and it asks for
 * nothing more. POST /state/legacy keeps the legacy state sent for the user.
 * Requests need an X-API-Key.
 */
public final class StateEndpoints implements Endpoint {
    private static final JsonAdapter<Map<String, Object>> STATE =
            new Moshi.Builder().build().adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

    private final Map<String, Map<String, Object>> states = new HashMap<>();
    private final Map<String, Long> versions = new HashMap<>();
    private final Map<String, String> legacyStates = new HashMap<>();

    @Override
    public synchronized boolean answer(Exchange exchange) throws IOException {
        if (!exchange.method().equals("POST") || !(exchange.path().equals("/state") || exchange.path().equals("/state/legacy"))) {
            return false;
        }
        String apiKey = exchange.header("X-API-Key");
        if (apiKey == null || apiKey.isEmpty()) {
            exchange.error(401, "an API key is required");
            return true;
        }
        Object json = exchange.json();
        Map<?, ?> body = json instanceof Map ? (Map<?, ?>) json : Map.of();
        Object userId = body.get("userId");
        Object state = body.get("state");
        Map<String, Object> delta = state instanceof String ? parse((String) state) : null;
        if (!(userId instanceof String) || !(body.get("deviceId") instanceof String) || delta == null
                || !(body.get("lastSeen") instanceof Number)) {
            exchange.error(400, "a state body needs userId, deviceId, a JSON object as state and lastSeen");
        } else if (exchange.path().equals("/state/legacy")) {
            legacyStates.put((String) userId, (String) state);
            exchange.respondJson(200, Map.of());
        } else {
            Map<String, Object> userState = states.computeIfAbsent((String) userId, id -> new LinkedHashMap<>());
            long version = versions.getOrDefault(userId, 0L);
            boolean seen = ((Number) body.get("lastSeen")).longValue() == version;
            boolean changed = !userState.entrySet().containsAll(delta.entrySet());
            if (changed) {
                userState.putAll(delta);
                version++;
                versions.put((String) userId, version);
            }
            if (!changed && seen && !"true".equals(exchange.query("fetchUnseenEvents"))) {
                exchange.respondJson(200, null);
            } else {
                exchange.respondJson(200, Map.of("state", STATE.toJson(userState), "lastSeen", version));
            }
        }
        return true;
    }

    /** The user's state as merged from the deltas sent. */
    public synchronized Map<String, Object> state(String userId) {
        return new LinkedHashMap<>(states.getOrDefault(userId, Map.of()));
    }

    /** The legacy state last sent for the user, or null. */
    public synchronized String legacyState(String userId) {
        return legacyStates.get(userId);
    }

    private static Map<String, Object> parse(String json) {
        try {
            return STATE.fromJson(json);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
