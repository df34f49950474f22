/*
 * Reports a status code, a two-value ready state and a description.
 */
package readiness;

public interface Readiness {

    public enum ReadyState {
        NOT_READY,
        READY
    }

    int getCode();

    ReadyState getState();

    String getDescription();
}
