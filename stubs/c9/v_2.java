package c9;

/** Stand-in for the Play-services telemetry logging options: the API the telemetry is for. */
public class v_2 {
    private final String api;

    public v_2(String api) {
        this.api = api;
    }

    public String getApi() {
        return api;
    }
}
