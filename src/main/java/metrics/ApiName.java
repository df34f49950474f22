/*
 * The constant names are sent as the api label of the call-duration metric.
 */
package metrics;

/**
 * The public calls whose duration is recorded as a metric.
 */
public enum ApiName {
    CLOSE,
    SET_IDENTITY,
    SET_IDENTITIES,
    SET_REFERRER,
    SET_TITLE,
    SET_URL,
    CREATE_PAGE_TRACKER,
    CREATE_MEDIA_TRACKER,
    STOP_MEDIA_TRACKER
}
