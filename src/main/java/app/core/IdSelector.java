/*
 * Stateless shared function that reads the user id from a session data provider.
 * AudienceStateKt.getId maps the session manager through it, and a null argument is rejected with
 * an exception.
 */
package app.core;

import identity.alias.SessionDataProvider;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class IdSelector extends Lambda<String> implements Function1<SessionDataProvider, String> {
    public static final IdSelector INSTANCE = new IdSelector();

    IdSelector() {
        super(1);
    }

    @Override
    public final String invoke(final SessionDataProvider it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getUserId();
    }
}
