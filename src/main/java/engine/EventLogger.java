/*
 * Receives a log tag together with string key-value metadata.
 */
package engine;

import java.util.Map;

public interface EventLogger {
    void log(String tag, Map<String, String> metadata);
}
