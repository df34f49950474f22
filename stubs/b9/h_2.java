/*
 * A call run with a client and its completion.
 */
package b9;

import android.os.RemoteException;

/** Stand-in for the Play-services remote call: runs with the client and the completion source. */
public interface h_2<T, U> {
    void accept(T client, U completion) throws RemoteException;
}
