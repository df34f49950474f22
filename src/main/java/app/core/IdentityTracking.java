/*
 * Entry points for setting a user identity and aliases. identify and setAliases each wrap their
 * work in a local Function0 that runs through trackApiCall under its own ApiName. That work only
 * dispatches an IdentitySetAction or AliasesSetAction, so the store or associator is updated
 * later, after a flush, when the dispatcher runs the action. The remaining helpers forward to
 * Dispatchable, Host and ApiTracking.
 */
package app.core;

import com.permutive.android.Alias;
import identity.AliasStore;
import java.util.List;
import metrics.ApiName;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public interface IdentityTracking extends Dispatchable, ApiTracking, Host {
    AliasStore getAliasStore();

    final class IdentityTrackingKt {
        public static void dispatch(final IdentityTracking identityTracking, final Function1<? super DependencyGraph, Unit> func) {
            Intrinsics.checkNotNullParameter(identityTracking, "this");
            Intrinsics.checkNotNullParameter(func, "func");
            Dispatchable.DispatchableKt.dispatch(identityTracking, func);
        }

        public static void identify(final IdentityTracking tracker, final String identity) {
            Intrinsics.checkNotNullParameter(tracker, "this");
            Intrinsics.checkNotNullParameter(identity, "identity");
            // Local class capturing tracker and identity; the work passed to the sink under
            // SET_IDENTITY is only the dispatch call, not the later store update.
            final class IdentifyCall extends Lambda implements Function0 {
                IdentifyCall() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    this.setIdentity();
                    return Unit.INSTANCE;
                }

                public final void setIdentity() {
                    tracker.dispatch(new IdentitySetAction(tracker, identity));
                }
            }
            tracker.trackApiCall(ApiName.SET_IDENTITY, new IdentifyCall());
        }


        public static void setAliases(final IdentityTracking tracker, final List<Alias> aliases) {
            Intrinsics.checkNotNullParameter(tracker, "this");
            Intrinsics.checkNotNullParameter(aliases, "aliases");
            // Same pattern as identify, recorded as SET_IDENTITIES. The list object itself, not a
            // copy, is what the associator later receives.
            final class SetAliasesCall extends Lambda implements Function0 {
                SetAliasesCall() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    this.setAliases();
                    return Unit.INSTANCE;
                }

                public final void setAliases() {
                    tracker.dispatch(new AliasesSetAction(tracker, aliases));
                }
            }
            tracker.trackApiCall(ApiName.SET_IDENTITIES, new SetAliasesCall());
        }


        public static void flush(final IdentityTracking identityTracking) {
            Intrinsics.checkNotNullParameter(identityTracking, "this");
            Host.HostKt.flush(identityTracking);
        }


        /**
         * Forwards to ApiTracking.ApiTrackingKt.callApi, which hands func to the sink from
         * getApiTracker.
         */
        public static <T> T callApi(final IdentityTracking identityTracking, final ApiName receiver, final Function0<? extends T> func) {
            Intrinsics.checkNotNullParameter(identityTracking, "this");
            Intrinsics.checkNotNullParameter(receiver, "receiver");
            Intrinsics.checkNotNullParameter(func, "func");
            return ApiTracking.ApiTrackingKt.callApi(identityTracking, receiver, func);
        }


    }
}
