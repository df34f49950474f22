package engine;

import io.reactivex.Observable;

import java.util.List;

/**
 * Emits pairs of a string and a list of integer segment ids.
 */
public interface SegmentSource {
    Observable<ug.n_2<String, List<Integer>>> getSegmentIds();
}
