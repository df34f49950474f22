package n9;

/** Stand-in for the Play-services feature list: the telemetry feature's name. */
public final class d_2 {
    public static final String a = "CLIENT_TELEMETRY";

    private d_2() {
    }
}
