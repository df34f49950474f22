package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in backend: the endpoints of third-party data (segments by alias, usage
 * reports), metrics and error reports. It answers segments from the third-party data it holds for
 * each alias, and keeps every usage, metric and error report it accepts.
 */
public final class ReportingEndpoints implements Endpoint {
    private final Map<String, Map<String, Set<String>>> segmentsByAlias = new HashMap<>();
    private final List<Map<String, Object>> usages = new ArrayList<>();
    private final List<Map<String, Object>> metrics = new ArrayList<>();
    private final List<Map<String, Object>> errors = new ArrayList<>();

    /** Holds third-party segments of a provider for the user known under that alias. */
    public synchronized void addSegments(String tag, String identity, String provider, String... segments) {
        segmentsByAlias.computeIfAbsent(tag + ":" + identity, key -> new LinkedHashMap<>())
                .computeIfAbsent(provider, key -> new LinkedHashSet<>())
                .addAll(List.of(segments));
    }

    public synchronized List<Map<String, Object>> usages() {
        return new ArrayList<>(usages);
    }

    public synchronized List<Map<String, Object>> metrics() {
        return new ArrayList<>(metrics);
    }

    public synchronized List<Map<String, Object>> errors() {
        return new ArrayList<>(errors);
    }

    @Override
    public boolean answer(Exchange exchange) throws IOException {
        if (!exchange.method().equals("POST")) {
            return false;
        }
        switch (exchange.path()) {
            case "/tpd/segments":
                segments(exchange, exchange.json());
                return true;
            case "/tpd/usage":
                keep(exchange, exchange.json(), usages, "sessionId", "usageData");
                return true;
            case "/metrics":
                keep(exchange, exchange.json(), metrics, "platform", "metrics");
                return true;
            case "/errors":
                keep(exchange, exchange.json(), errors, "userId", "message");
                return true;
            default:
                return false;
        }
    }

    /** Answers the segments of every provider held for any of the aliases sent. */
    private void segments(Exchange exchange, Object body) throws IOException {
        Object aliases = body instanceof Map ? ((Map<?, ?>) body).get("aliases") : null;
        if (!(aliases instanceof Map) || ((Map<?, ?>) aliases).isEmpty()) {
            exchange.error(400, "aliases missing");
            return;
        }
        Map<String, Set<String>> answer = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<?, ?> alias : ((Map<?, ?>) aliases).entrySet()) {
                segmentsByAlias.getOrDefault(alias.getKey() + ":" + alias.getValue(), Map.of())
                        .forEach((provider, segments) ->
                                answer.computeIfAbsent(provider, key -> new LinkedHashSet<>()).addAll(segments));
            }
        }
        exchange.respondJson(200, answer);
    }

    /**
     * Keeps a report whose required fields are present and not empty, answering 204; any other
     * body gets a 400.
     */
    @SuppressWarnings("unchecked")
    private void keep(Exchange exchange, Object body, List<Map<String, Object>> into, String... required)
            throws IOException {
        if (!(body instanceof Map)) {
            exchange.error(400, "a JSON object is expected");
            return;
        }
        Map<String, Object> report = (Map<String, Object>) body;
        for (String field : required) {
            Object value = report.get(field);
            if (value == null || value.equals("") || (value instanceof Map && ((Map<?, ?>) value).isEmpty())
                    || (value instanceof List && ((List<?>) value).isEmpty())) {
                exchange.error(400, field + " missing");
                return;
            }
        }
        synchronized (this) {
            into.add(report);
        }
        exchange.respond(204, "application/json", new byte[0]);
    }
}
