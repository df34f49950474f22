/*
 * Streams pairs of a string key and a list of integer segment ids.
 */
package engine;

import io.reactivex.Observable;

import java.util.List;

public interface SegmentSource {
    Observable<kotlin.Pair<String, List<Integer>>> getSegmentIds();
}
