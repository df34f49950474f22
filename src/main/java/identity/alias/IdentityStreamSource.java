/*
 * Declares the observable user id that sessions are paired with.
 */
package identity.alias;

import io.reactivex.Observable;

/**
 * Stream of the current user id: a new subscriber gets the current id at once, then every change.
 */
public interface IdentityStreamSource {
    Observable<String> observeIdentity();
}
