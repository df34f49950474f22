/*
 * Declares track, which receives an event name, its properties, ClientInfo, a view id string and a
 * DeliveryMode.
 */
package app.events;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;

public interface EventTracker {
    void track(
            String eventName,
            EventProperties properties,
            ClientInfo clientInfo,
            String viewId,
            DeliveryMode deliveryMode);
}
