package i3;

import java.io.IOException;
import java.util.List;

/**
 * Adapter: media3's Extractor under its shrunken names (a seek, b init, d sniff, f underlying
 * implementation, g read, j sniff-failure details).
 */
public interface r_2 {
    int RESULT_CONTINUE = androidx.media3.extractor.Extractor.RESULT_CONTINUE;
    int RESULT_SEEK = androidx.media3.extractor.Extractor.RESULT_SEEK;
    int RESULT_END_OF_INPUT = androidx.media3.extractor.Extractor.RESULT_END_OF_INPUT;

    void a(long position, long timeUs);

    void b(t_2 output);

    boolean d(s_2 input) throws IOException;

    r_2 f();

    int g(s_2 input, l0_2 seekPosition) throws IOException;

    List j();

    void release();
}
