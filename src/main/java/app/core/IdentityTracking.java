package app.core;

import com.permutive.android.Alias;
import identity.AliasStore;
import java.util.List;
import metrics.ApiName;

public interface IdentityTracking extends Dispatchable, ApiTracking, Host {
    AliasStore getAliasStore();

    final class IdentityTrackingKt {
        public static void dispatch(final IdentityTracking identityTracking, final gh.l_2<? super DependencyGraph, ug.x_2> func) {
            hh.k_2.f(identityTracking, "this");
            hh.k_2.f(func, "func");
            Dispatchable.DispatchableKt.dispatch(identityTracking, func);
        }

        /**
         * Recorded under SET_IDENTITY. The identity is not stored here; it is queued as an action
         * and reaches the alias store only when the dispatcher runs it.
         */
        public static void identify(final IdentityTracking tracker, final String identity) {
            hh.k_2.f(tracker, "this");
            hh.k_2.f(identity, "identity");
            final class IdentifyCall extends hh.l_2 implements gh.a_2 {
                IdentifyCall() {
                    super(0);
                }

                @Override
                public Object a() {
                    this.setIdentity();
                    return ug.x_2.a;
                }

                public final void setIdentity() {
                    tracker.dispatch(new IdentitySetAction(tracker, identity));
                }
            }
            tracker.trackApiCall(ApiName.SET_IDENTITY, new IdentifyCall());
        }


        /**
         * Same pattern under SET_IDENTITIES. The list is held by reference until the action runs,
         * so changes the caller makes to it before then are what get applied.
         */
        public static void setAliases(final IdentityTracking tracker, final List<Alias> aliases) {
            hh.k_2.f(tracker, "this");
            hh.k_2.f(aliases, "aliases");
            final class SetAliasesCall extends hh.l_2 implements gh.a_2 {
                SetAliasesCall() {
                    super(0);
                }

                @Override
                public Object a() {
                    this.setAliases();
                    return ug.x_2.a;
                }

                public final void setAliases() {
                    tracker.dispatch(new AliasesSetAction(tracker, aliases));
                }
            }
            tracker.trackApiCall(ApiName.SET_IDENTITIES, new SetAliasesCall());
        }


        /**
         * Flushes through the host delegate.
         */
        public static void flush(final IdentityTracking identityTracking) {
            hh.k_2.f(identityTracking, "this");
            Host.HostKt.flush(identityTracking);
        }


        /**
         * Forwards to the shared ApiTracking helper.
         */
        public static <T> T callApi(final IdentityTracking identityTracking, final ApiName receiver, final gh.a_2<? extends T> func) {
            hh.k_2.f(identityTracking, "this");
            hh.k_2.f(receiver, "receiver");
            hh.k_2.f(func, "func");
            return ApiTracking.ApiTrackingKt.callApi(identityTracking, receiver, func);
        }


    }
}
