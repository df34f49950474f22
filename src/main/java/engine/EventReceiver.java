/*
 * Single callback that receives a batch of events as a list.
 */
package engine;

import com.permutive.android.engine.model.Event;

import java.util.List;

public interface EventReceiver {
    void onEvents(List<Event> events);
}
