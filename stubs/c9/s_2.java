package c9;

import java.util.List;

/** Stand-in for the Play-services telemetry data: a version and the method invocations logged. */
public class s_2 {
    private final int version;
    private final List<?> invocations;

    public s_2(int version, List<?> invocations) {
        this.version = version;
        this.invocations = invocations;
    }

    public int getVersion() {
        return version;
    }

    public List<?> getInvocations() {
        return invocations;
    }
}
