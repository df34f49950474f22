/*
 * Answers two-segment GETs from the data folder: 404 for a workspace outside it or missing, the
 * .json before .js, else false.
 */
package backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The CDN part of the stand-in backend: GET {@code /<workspaceId>/<name>} serves the workspace file
 * {@code <dataDir>/<workspaceId>/<name>.json} (the configuration is "config") or, for scripts,
 * {@code <name>.js}.
 */
public final class WorkspaceFiles implements Endpoint {
    private final Path dataDir;

    public WorkspaceFiles(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    @Override
    public boolean answer(Exchange exchange) throws IOException {
        String[] parts = exchange.path().substring(1).split("/");
        if (!exchange.method().equals("GET") || parts.length != 2) {
            return false;
        }
        Path folder = dataDir.resolve(parts[0]).normalize();
        Path json = folder.resolve(parts[1] + ".json");
        Path script = folder.resolve(parts[1] + ".js");
        if (!folder.startsWith(dataDir) || !Files.isDirectory(folder)) {
            exchange.error(404, "unknown workspace " + parts[0]);
        } else if (Files.isRegularFile(json)) {
            exchange.respond(200, "application/json", Files.readAllBytes(json));
        } else if (Files.isRegularFile(script)) {
            exchange.respond(200, "text/plain", Files.readAllBytes(script));
        } else {
            return false;
        }
        return true;
    }
}
