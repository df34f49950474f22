package backend;

import java.io.IOException;
import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the stand-in backend: the endpoints of events, enrichment (geo/ISP, Watson) and identify.
 * POST /events takes a batch of events and answers per event, in order; GET /users/{id}/events gives
 * back the user's accepted events after {@code since}; GET /geoip and GET /watson?url= describe the
 * caller and the page; POST /identify binds aliases to a user id. Requests need an X-API-Key.
 */
public final class EventEndpoints implements Endpoint {
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, String> userIdsByAlias = new HashMap<>();

    @Override
    public boolean answer(Exchange exchange) throws IOException {
        String method = exchange.method();
        String[] parts = exchange.path().substring(1).split("/");
        boolean served = method.equals("POST") && exchange.path().equals("/events")
                || method.equals("GET") && parts.length == 3 && parts[0].equals("users") && parts[2].equals("events")
                || method.equals("GET") && (exchange.path().equals("/geoip") || exchange.path().equals("/watson"))
                || method.equals("POST") && exchange.path().equals("/identify");
        if (!served) {
            return false;
        }
        String apiKey = exchange.header("X-API-Key");
        if (apiKey == null || apiKey.isEmpty()) {
            exchange.error(401, "an API key is required");
        } else if (exchange.path().equals("/events")) {
            trackEvents(exchange);
        } else if (parts[0].equals("users")) {
            userEvents(exchange, parts[1]);
        } else if (exchange.path().equals("/geoip")) {
            // The server listens on the loopback address only, so every caller is local: no country
            // (ZZ, the ISO code for unknown), the loopback network and no AS number.
            Map<String, Object> geo = new HashMap<>();
            geo.put("country", "ZZ");
            geo.put("isp", "Loopback");
            geo.put("asn", null);
            exchange.respondJson(200, geo);
        } else if (exchange.path().equals("/watson")) {
            watson(exchange);
        } else {
            identify(exchange);
        }
        return true;
    }

    /** The events accepted so far, as they were sent, each with its id. */
    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    private void trackEvents(Exchange exchange) throws IOException {
        Object body = exchange.json();
        if (!(body instanceof List)) {
            exchange.error(400, "expected a JSON array of events");
            return;
        }
        List<Object> answers = new ArrayList<>();
        for (Object item : (List<?>) body) {
            String problem = problemOf(item);
            if (problem != null) {
                answers.add(Map.of("code", 400, "body", Map.of("message", problem)));
                continue;
            }
            Map<String, Object> event = new LinkedHashMap<>((Map<String, Object>) item);
            event.put("id", UUID.randomUUID().toString());
            synchronized (this) {
                events.add(event);
            }
            answers.add(Map.of("code", 200, "body", Map.of("id", event.get("id"), "time", event.get("time"))));
        }
        exchange.respondJson(200, answers);
    }

    private static String problemOf(Object item) {
        if (!(item instanceof Map)) {
            return "an event must be an object";
        }
        Map<?, ?> event = (Map<?, ?>) item;
        for (String field : List.of("userId", "name", "sessionId", "time")) {
            if (!(event.get(field) instanceof String) || ((String) event.get(field)).isEmpty()) {
                return "the event has no " + field;
            }
        }
        return time((String) event.get("time")) == null ? "the event's time is not ISO-8601" : null;
    }

    private static OffsetDateTime time(String text) {
        try {
            return OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private synchronized void userEvents(Exchange exchange, String userId) throws IOException {
        String sinceText = exchange.query("since");
        OffsetDateTime since = sinceText == null ? null : time(sinceText);
        if (sinceText != null && since == null) {
            exchange.error(400, "since is not ISO-8601");
            return;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (userId.equals(event.get("userId")) && (since == null || time((String) event.get("time")).isAfter(since))) {
                found.add(event);
            }
        }
        exchange.respondJson(200, found);
    }

    /**
     * Reads the page from its URL: the words of the path are the keywords, the path's folders the
     * category and the host the one entity. Emotion, sentiment and concepts are not given.
     */
    private void watson(Exchange exchange) throws IOException {
        String url = exchange.query("url");
        URI uri;
        try {
            uri = url == null ? null : URI.create(url);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null) {
            exchange.error(400, "a page url is required");
            return;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        Set<String> words = new LinkedHashSet<>();
        for (String word : path.toLowerCase().split("[^a-z0-9]+")) {
            if (word.length() > 2) {
                words.add(word);
            }
        }
        List<Object> keywords = new ArrayList<>();
        for (String word : words) {
            keywords.add(Map.of("text", word));
        }
        String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        Map<String, Object> information = new HashMap<>();
        information.put("keywords", keywords);
        information.put("categories", List.of(Map.of("label", folder.isEmpty() ? "/" : folder)));
        information.put("entities", List.of(Map.of("label", uri.getHost())));
        exchange.respondJson(200, information);
    }

    /**
     * The user id bound to the first known alias (by priority) wins, else the id sent; every alias
     * sent is then bound to the answered id.
     */
    private synchronized void identify(Exchange exchange) throws IOException {
        Object body = exchange.json();
        Map<?, ?> request = body instanceof Map ? (Map<?, ?>) body : Map.of();
        if (!(request.get("userId") instanceof String) || !(request.get("aliases") instanceof List)) {
            exchange.error(400, "identify needs a userId and aliases");
            return;
        }
        List<Map<?, ?>> aliases = new ArrayList<>();
        for (Object alias : (List<?>) request.get("aliases")) {
            if (!(alias instanceof Map) || !(((Map<?, ?>) alias).get("tag") instanceof String)
                    || !(((Map<?, ?>) alias).get("identity") instanceof String)) {
                exchange.error(400, "an alias needs a tag and an identity");
                return;
            }
            aliases.add((Map<?, ?>) alias);
        }
        aliases.sort(Comparator.comparingDouble(alias -> alias.get("priority") instanceof Number
                ? ((Number) alias.get("priority")).doubleValue() : 0));
        String userId = (String) request.get("userId");
        for (Map<?, ?> alias : aliases) {
            String known = userIdsByAlias.get(alias.get("tag") + "\n" + alias.get("identity"));
            if (known != null) {
                userId = known;
                break;
            }
        }
        for (Map<?, ?> alias : aliases) {
            userIdsByAlias.put(alias.get("tag") + "\n" + alias.get("identity"), userId);
        }
        exchange.respondJson(200, Map.of("userId", userId));
    }
}
