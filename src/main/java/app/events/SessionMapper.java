/*
 * Turns a long id into a Metric through Metric.Companion.fromId; EventPipeline passes the shared
 * instance to trackTime, and invoke expects a Number.
 */
package app.events;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import metrics.Metric;

final class SessionMapper extends Lambda implements Function1 {
    public static final SessionMapper INSTANCE = new SessionMapper();

    SessionMapper() {
        super(1);
    }

    public final Metric toSession(long value) {
        return Metric.Companion.fromId(value);
    }

    @Override
    public Object invoke(Object o) {
        return toSession(((Number) o).longValue());
    }
}
