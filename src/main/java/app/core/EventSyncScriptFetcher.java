package app.core;

import com.permutive.android.engine.api.ScriptApi;

import io.reactivex.Single;

/**
 * Fetches from getEventSyncScript. The graph uses this fetcher when isEventSync() returns false.
 */
final class EventSyncScriptFetcher extends hh.i_2 implements gh.l_2<String, Single<String>> {
	EventSyncScriptFetcher(Object receiver) {
		super(1, receiver, ScriptApi.class, "getEventSyncScript", "getEventSyncScript(Ljava/lang/String;)Lio/reactivex/Single;", 0);
	}

	@Override
	public final Single<String> invoke(String identity) {
		return ((ScriptApi) l).getEventSyncScript(identity);
	}
}
