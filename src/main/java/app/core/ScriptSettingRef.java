/*
 * Preference for the stored workspace script that picks its key once, at construction, from the
 * graph's sampling decision. It then forwards getKey, get and set to that one preference.
 */
package app.core;

import app.storage.Preference;
import app.storage.StateKeys;

public final class ScriptSettingRef implements Preference<String> {
	final DependencyGraph graph;
	private final Preference<String> preference;

	ScriptSettingRef(DependencyGraph graph) {
		super();
		this.graph = graph;
		// state sync and event sync keep their scripts under separate keys
		this.preference = DependencyGraph.accessIsStateSync(graph) ? StateKeys.StateSyncScriptKey.instance.preference(DependencyGraph.accessStateStore(graph).getValue()) : StateKeys.EventSyncScriptKey.instance.preference(DependencyGraph.accessStateStore(graph).getValue());
	}

	@Override
	public String getKey() {
		return preference.getKey();
	}

	@Override
	public String get() {
		// Reads and writes go straight to the chosen key; nothing is cached here.
		return preference.get();
	}

	@Override
	public void set(String value) {
		preference.set(value);
	}
}
