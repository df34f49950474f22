package backend;

import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** One request to the stand-in backend and its answer. */
public final class Exchange {
    private static final Moshi MOSHI = new Moshi.Builder().build();

    private final HttpExchange exchange;

    Exchange(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The decoded value of a query parameter, or null. */
    public String query(String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The request body parsed as JSON (maps, lists, strings, doubles, booleans). */
    public Object json() throws IOException {
        return MOSHI.adapter(Object.class).fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Answers with the value written as JSON. */
    public void respondJson(int code, Object value) throws IOException {
        respond(code, "application/json", MOSHI.adapter(Object.class).serializeNulls().toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public void error(int code, String message) throws IOException {
        respondJson(code, java.util.Map.of("message", message));
    }

    public void respond(int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
