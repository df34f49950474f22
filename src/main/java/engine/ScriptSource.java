/*
 * Supplies an Observable stream of script text to subscribers.
 */
package engine;

import io.reactivex.Observable;

public interface ScriptSource {
    Observable<String> getScriptStream();
}
