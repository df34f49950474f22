/*
 * Builds a ViewEngagementTracker from ten arguments, either through the typed create method or
 * through invoke, the untyped entry point of Kotlin's Function10 that the shared INSTANCE exposes.
 * invoke casts each Object to its expected type and unwraps the eighth argument from a ViewId to
 * its String. create then null-checks its arguments and wraps that string back with ViewId.of
 * before calling the constructor, so a ViewId given to invoke reaches the tracker as an equal
 * ViewId.
 */
package app.events;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function10;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.reactivex.Single;

final class EngagementFactoryFunction extends Lambda implements Function10 {
  public static final EngagementFactoryFunction INSTANCE = new EngagementFactoryFunction();

  EngagementFactoryFunction() {
    // 10 is the arity handed to Lambda, matching the ten parameters of invoke.
    super(10);
  }

  public final ViewEngagementTracker create(
      Single<Boolean> engagementEnabled,
      String viewEventName,
      String engagementEventName,
      String completionEventName,
      ClientInfo clientInfo,
      EventTracker eventTracker,
      Single<Long> engagementEventInterval,
      String viewId,
      EventProperties properties,
      Function0<Long> currentTimeFunc) {
    // Every argument except properties goes through Intrinsics.checkNotNullParameter with its parameter name;
    // properties is forwarded unchecked and may be null.
    Intrinsics.checkNotNullParameter(engagementEnabled, "engagementEnabled");
    Intrinsics.checkNotNullParameter(viewEventName, "viewEventName");
    Intrinsics.checkNotNullParameter(engagementEventName, "engagementEventName");
    Intrinsics.checkNotNullParameter(completionEventName, "completionEventName");
    Intrinsics.checkNotNullParameter(clientInfo, "clientInfo");
    Intrinsics.checkNotNullParameter(eventTracker, "eventTracker");
    Intrinsics.checkNotNullParameter(engagementEventInterval, "engagementEventInterval");
    Intrinsics.checkNotNullParameter(viewId, "viewId");
    Intrinsics.checkNotNullParameter(currentTimeFunc, "currentTimeFunc");
    return new ViewEngagementTracker(
        engagementEnabled,
        viewEventName,
        engagementEventName,
        completionEventName,
        clientInfo,
        eventTracker,
        engagementEventInterval,
        ViewId.of(viewId),
        properties,
        currentTimeFunc);
  }

  @Override
  public Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8,
      Object p9, Object p10) {
    // A wrong type in any slot fails here with ClassCastException before create's null checks run,
    // and a null p8 throws NullPointerException at getValue(). Example: p8 = ViewId.of("home")
    // becomes "home", which create turns back into ViewId.of("home").
    return create((Single) p1, (String) p2, (String) p3, (String) p4, (ClientInfo) p5, (EventTracker) p6,
        (Single) p7, ((ViewId) p8).getValue(), (EventProperties) p9, (Function0) p10);
  }
}
