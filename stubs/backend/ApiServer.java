/*
 * Answers HTTP on the loopback address. One root handler logs each request as "METHOD /path" and
 * offers it to the endpoints in order until one answers, or replies 404 if none does. url() works
 * only between start() and stop().
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's backend (its CDN and its API), which can't be had here: a small HTTP server
 * on 127.0.0.1 that answers the SDK's endpoints from the workspace files it is given and from what
 * it is sent. The port comes from the setting {@code api.port} (0, the default, takes a free one).
 */
public final class ApiServer {
    private final List<String> requests = new ArrayList<>();
    private final List<Endpoint> endpoints;
    private HttpServer server;

    /** Serves the workspace files under dataDir (see WorkspaceFiles). */
    public ApiServer(Path dataDir) {
        this.endpoints = List.of(new WorkspaceFiles(dataDir), new EventEndpoints(), new ReportingEndpoints(),
                new StateEndpoints());
    }

    public synchronized ApiServer start() throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("api.port", 0)), 0);
        server.createContext("/", httpExchange -> {
            Exchange exchange = new Exchange(httpExchange);
            synchronized (this) {
                requests.add(exchange.method() + " " + exchange.path());
            }
            try {
                answer(exchange);
            } finally {
                httpExchange.close();
            }
        });
        server.start();
        return this;
    }

    /** Stops outside the lock, as stopping waits for a request in flight that records itself under it. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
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

    /** The endpoint of that type, to look at what it was sent. */
    public <T extends Endpoint> T endpoint(Class<T> type) {
        for (Endpoint endpoint : endpoints) {
            if (type.isInstance(endpoint)) {
                return type.cast(endpoint);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    private void answer(Exchange exchange) throws IOException {
        for (Endpoint endpoint : endpoints) {
            if (endpoint.answer(exchange)) {
                return;
            }
        }
        exchange.error(404, "no such endpoint: " + exchange.path());
    }
}
