package app.events2;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;

import gh.Function0;
import gh.Function10;

import io.reactivex.a0_2;

public final class EngagementFactory {
  /**
   * A function that creates a ViewEngagementTracker
   */
  private static final Function10<a0_2<Boolean>, String, String, String, ClientInfo, EventTracker, a0_2<Long>, ViewId, EventProperties, Function0<Long>, ViewEngagementTracker> engagementFactory = EngagementFactoryFunction.INSTANCE;

  public static final Function10<a0_2<Boolean>, String, String, String, ClientInfo, EventTracker, a0_2<Long>, ViewId, EventProperties, Function0<Long>, ViewEngagementTracker> getEngagementFactory() {
    return engagementFactory;
  }
}
