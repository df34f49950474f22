/*
 * Contract for keeping the latest fetched event time for a user id.
 */
package app.events;

import java.util.Date;

public interface LatestEventTimeStore {

    Date getLatestFetchedTime(String userId);

    void setLatestFetchedTime(String userId, Date latestFetchedTime);
}
