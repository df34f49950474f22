package b9;

/** Stand-in for the Play-services connection-failure listener (no service to connect to here). */
public interface g_2 {
}
