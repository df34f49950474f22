package c9;

/** Stand-in for the Play-services client settings, of which nothing here is read. */
public class d_2 {
}
