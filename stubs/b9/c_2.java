package b9;

/** Stand-in for the Play-services connection callbacks (no service to connect to here). */
public interface c_2 {
}
