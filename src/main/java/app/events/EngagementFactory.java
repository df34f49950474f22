/*
 * Exposes one shared ten-argument function through a static getter; invoking it with engagement
 * settings, event names, client info, a tracker, an interval, a ViewId, properties and a clock
 * builds a new ViewEngagementTracker.
 */
package app.events;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function10;

import io.reactivex.Single;

public final class EngagementFactory {
  /**
   * A function that creates a ViewEngagementTracker
   */
  private static final Function10<Single<Boolean>, String, String, String, ClientInfo, EventTracker, Single<Long>, ViewId, EventProperties, Function0<Long>, ViewEngagementTracker> engagementFactory = EngagementFactoryFunction.INSTANCE;

  /**
   * The eighth argument must be a ViewId rather than a String, or invoke throws
   * ClassCastException.
   */
  public static final Function10<Single<Boolean>, String, String, String, ClientInfo, EventTracker, Single<Long>, ViewId, EventProperties, Function0<Long>, ViewEngagementTracker> getEngagementFactory() {
    return engagementFactory;
  }
}
