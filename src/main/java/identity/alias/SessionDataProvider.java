/*
 * Joins a readable and settable user id with its stream of changes.
 */
package identity.alias;

/**
 * Holds the current user id, which identify may replace with the one the server settles on.
 */
public interface SessionDataProvider extends IdentityStreamSource {
    String getUserId();

    void setUserId(String userId);
}
