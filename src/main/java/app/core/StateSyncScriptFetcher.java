package app.core;

import com.permutive.android.engine.api.ScriptApi;

import io.reactivex.Single;

/**
 * Fetches from getStateSyncScript. The graph uses this fetcher when isEventSync() returns true.
 */
final class StateSyncScriptFetcher extends hh.i_2 implements gh.l_2<String, Single<String>> {
	StateSyncScriptFetcher(Object receiver) {
		super(1, receiver, ScriptApi.class, "getStateSyncScript", "getStateSyncScript(Ljava/lang/String;)Lio/reactivex/Single;", 0);
	}

	@Override
	public final Single<String> invoke(String identity) {
		return ((ScriptApi) l).getStateSyncScript(identity);
	}
}
