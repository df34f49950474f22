/*
 * Keeps audience reactions and segments in two layers: an in-memory value reached through the
 * getters and setters, and a persisted Preference for each. The OrDefault helpers fill the
 * in-memory value from the preference on first read and return an empty map or list when both are
 * null. The publish helpers write the new value to memory first and then to the preference. getId
 * derives a user id from the optional dependency graph.
 */
package app.core;

import java.util.List;
import java.util.Map;
import app.storage.Preference;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import arrow.core.Option;

public interface AudienceState {
    Map<String, List<Integer>> getReactions();

    void setReactions(Map<String, ? extends List<Integer>> set);

    List<Integer> getSegments();

    void setSegments(List<Integer> set);

    Preference<Map<String, List<Integer>>> reactionsState();

    Preference<List<Integer>> segmentsState();

    Option<DependencyGraph> reactionsFlow();

    default void updateReactions(Map<String, ? extends List<Integer>> updatedReactions) { AudienceStateKt.publishReactions(this, updatedReactions); }

    default void updateSegments(List<Integer> updatedSegments) { AudienceStateKt.publishSegments(this, updatedSegments); }

    final class AudienceStateKt {

        public static String getId(final AudienceState audienceState) {
            Intrinsics.checkNotNullParameter(audienceState, "this");
            // Maps the optional graph to its session manager and then to that manager's user id;
            // if reactionsFlow holds no graph the result is null.
            return audienceState.reactionsFlow()
                    .map(SessionSelector.INSTANCE)
                    .map(IdSelector.INSTANCE)
                    .orNull();
        }


        public static Map<String, List<Integer>> getReactionsOrDefault(final AudienceState audienceState) {
            Intrinsics.checkNotNullParameter(audienceState, "this");
            // A null in-memory value is loaded from the persisted preference; a non-null one, even
            // an empty map, is kept and the preference is not read.
            if (audienceState.getReactions() == null) {
                audienceState.setReactions(audienceState.reactionsState().get());
            }

            final Map<String, List<Integer>> reactions = audienceState.getReactions();
            // Returns an empty map when the preference also held null.
            return reactions == null ? MapsKt.emptyMap() : reactions;
        }

        public static List<Integer> getSegmentsOrDefault(final AudienceState audienceState) {
            Intrinsics.checkNotNullParameter(audienceState, "this");
            if (audienceState.getSegments() == null) {
                audienceState.setSegments(audienceState.segmentsState().get());
            }

            final List<Integer> segments = audienceState.getSegments();
            return segments != null ? segments : CollectionsKt.emptyList();
        }

        public static void publishReactions(final AudienceState audienceState, Map<String, ? extends List<Integer>> reactions) {
            Intrinsics.checkNotNullParameter(audienceState, "this");
            Intrinsics.checkNotNullParameter(reactions, "reactions");
            audienceState.setReactions(reactions);
            audienceState.reactionsState().set((Map<String, List<Integer>>) reactions);
        }

        public static void publishSegments(final AudienceState audienceState, List<Integer> segments) {
            Intrinsics.checkNotNullParameter(audienceState, "this");
            Intrinsics.checkNotNullParameter(segments, "segments");
            audienceState.setSegments(segments);
            audienceState.segmentsState().set(segments);
        }
    }
}
