package context;

import com.permutive.android.event.api.model.ClientInfo;

/**
 * The current client context that events and metrics are recorded with.
 */
public interface ClientContext {
    /**
     * The client info sent with every event.
     */
    ClientInfo info();

    /**
     * The id of the current view, or null before one is set.
     */
    String contextId();
}
