package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's backend (its CDN and its API), which can't be had here: a small HTTP server
 * on 127.0.0.1 that answers the SDK's endpoints from the workspace files it is given and from what
 * it is sent. The port comes from the setting {@code api.port} (0, the default, takes a free one).
 *
 * <p>Workspace files: {@code <dataDir>/<workspaceId>/config.json} is the workspace configuration.
 */
public final class ApiServer {
    private final Path dataDir;
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public ApiServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    public synchronized ApiServer start() throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("api.port", 0)), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The base URL of the CDN and of the API: both are served from here. */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "METHOD /path" of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        String[] parts = path.substring(1).split("/");
        try {
            if ("GET".equals(exchange.getRequestMethod()) && parts.length == 2 && parts[1].equals("config")) {
                serveFile(exchange, parts[0], "config.json");
            } else {
                error(exchange, 404, "no such endpoint: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String workspaceId, String name) throws IOException {
        Path file = dataDir.resolve(workspaceId).resolve(name).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            error(exchange, 404, "unknown workspace " + workspaceId);
            return;
        }
        respond(exchange, 200, Files.readAllBytes(file));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        respond(exchange, code, ("{\"message\":\"" + message.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
