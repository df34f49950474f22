/*
 * Streams pairs of a string key and its map of query states.
 */
package engine;

import com.permutive.android.engine.model.QueryState;

import io.reactivex.Observable;

import java.util.Map;

public interface QueryStateSource {
    Observable<kotlin.Pair<String, Map<String, QueryState>>> getQueryStateStream();
}
