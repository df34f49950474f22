/*
 * Keeps every object passed to logTelemetry in an in-memory list, in arrival order, and writes a
 * debug log line for each. getLogged returns a copy taken under the same lock as the appends, so
 * readers get a stable snapshot.
 */
package telemetry;

import android.os.RemoteException;
import android.util.Log;

import c9.s_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The telemetry service the client logs to. The Play-services process that receives it can't be
 * bound here, so this one runs in process and keeps what it is sent.
 */
public class TelemetryService {
    private final List<s_2> logged = new ArrayList<>();

    public synchronized void logTelemetry(s_2 data) throws RemoteException {
        Log.d("TelemetryService", "telemetry v" + data.getVersion() + ": " + data.getInvocations());
        logged.add(data);
    }

    public synchronized List<s_2> getLogged() {
        return new ArrayList<>(logged);
    }
}
