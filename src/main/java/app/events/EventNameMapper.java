/*
 * Maps an event entity to its name so ProcessedEventsHandler can join a batch into one debug line;
 * the shared instance is reused and rejects a null event.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import entities.EventEntity;

final class EventNameMapper extends Lambda<CharSequence> implements Function1<EventEntity, CharSequence> {
    public static final EventNameMapper INSTANCE = new EventNameMapper();

    EventNameMapper() {
        super(1);
    }

    @Override
    public final CharSequence invoke(EventEntity it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getName();
    }
}
