package app.events;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;

import io.reactivex.Single;

import java.util.Map;

/**
 * Combines event properties and client info into one map of property names to values.
 */
public interface EventPropertiesMapper {

    /**
     * Builds a map from the given event properties and client info.
     */
    Single<Map<String, Object>> buildEventMap(EventProperties eventProperties, ClientInfo clientInfo);
}
