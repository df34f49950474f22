/*
 * Immutable value holding a user id and a session id, both required to be non-null. Equality,
 * hashing and the text form all depend on both fields.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;

public final class UserIdAndSessionId {
    private final String userId;
    private final String sessionId;

    public UserIdAndSessionId(String userId, String sessionId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getUserId() {
        return userId;
    }


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserIdAndSessionId)) {
            return false;
        }

        UserIdAndSessionId other = (UserIdAndSessionId) obj;
        if (!Intrinsics.areEqual(userId, other.userId)) {
            return false;
        } else if (!Intrinsics.areEqual(sessionId, other.sessionId)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Equal objects get equal hashes, because both fields feed userId.hashCode() * 31 +
     * sessionId.hashCode().
     */
    public int hashCode() {
        return userId.hashCode() * 31 + sessionId.hashCode();
    }


    public String toString() {
        return "UserIdAndSessionId(userId=" + userId + ", sessionId=" + sessionId + ")";
    }
}
