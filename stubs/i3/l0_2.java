package i3;

/** Adapter: media3's PositionHolder (a final class) under its shrunken name. */
public final class l0_2 {
    public long position;
}
