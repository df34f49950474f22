/*
 * Kotlin one-argument function reference bound to a ScriptApi: invoke casts its argument to String
 * and returns the Single from the API's state sync script call.
 */
package app.core;

import com.permutive.android.engine.api.ScriptApi;

import io.reactivex.Single;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Fetches from getStateSyncScript. The graph uses this fetcher when isStateSync() returns true.
 */
final class StateSyncScriptFetcher extends FunctionReferenceImpl implements Function1 {
	StateSyncScriptFetcher(Object receiver) {
		super(1, receiver, ScriptApi.class, "getStateSyncScript", "getStateSyncScript(Ljava/lang/String;)Lio/reactivex/Single;", 0);
	}

	@Override
	public final Single<String> invoke(Object identity) {
		// A non-String argument fails here with a ClassCastException.
		return ((ScriptApi) receiver).getStateSyncScript((String) identity);
	}
}
