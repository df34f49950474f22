/*
 * Declares accessors for workspace, session, view and current user ids, a Logger and the current
 * reactions map, plus trackApiCall, which takes an ApiName and a Function0 producing a T.
 */
package app.events;

import kotlin.jvm.functions.Function0;

import java.util.List;
import java.util.Map;

import logging.Logger;

import metrics.ApiName;

public interface EngagementContext {
    String workspaceId();

    String sessionId();

    Logger logger();

    String currentUserId();

    Map<String, List<Integer>> getCurrentReactions();

    <T> T trackApiCall(
            ApiName name,
            Function0<? extends T> call);

    String viewId();
}
