package png;

import i3.l0_2;
import i3.o0_2;
import i3.q_2;
import i3.r_2;
import i3.s_2;
import i3.t_2;

import java.io.IOException;
import java.util.List;

/**
 * Forwards parsing to a delegate set up for a two-byte signature and "image/png". f() and j() are
 * answered by q_2 helpers, not the delegate.
 */
public final class PngExtractor implements r_2 {
    // 35152 == 0x8950, the first two bytes of the PNG file signature
    private final o0_2 delegate = new o0_2(35152, 2, "image/png");

    @Override
    public void a(long position, long timeUs) {
        this.delegate.a(position, timeUs);
    }

    @Override
    public void b(t_2 output) {
        this.delegate.b(output);
    }

    @Override
    public boolean d(s_2 input) throws IOException {
        return this.delegate.d(input);
    }

    @Override
    public r_2 f() {
        return q_2.b(this);
    }

    @Override
    public int g(s_2 input, l0_2 seekPosition) throws IOException {
        return this.delegate.g(input, seekPosition);
    }

    @Override
    public List j() {
        return q_2.a(this);
    }

    /**
     * Holds nothing of its own, and the delegate is not released here.
     */
    @Override
    public void release() {
    }
}
