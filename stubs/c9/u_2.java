package c9;

import y9.j_2;

/** Stand-in for the Play-services telemetry logging client. */
public interface u_2 {
    j_2<Void> a(s_2 data);
}
