package i3;

import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;
import java.util.List;

/** Adapter: media3's SingleSampleExtractor under its shrunken names. */
public final class o0_2 implements r_2 {
    private final SingleSampleExtractor extractor;

    public o0_2(int signature, int signatureLength, String mimeType) {
        this.extractor = new SingleSampleExtractor(signature, signatureLength, mimeType);
    }

    @Override
    public void a(long position, long timeUs) {
        extractor.seek(position, timeUs);
    }

    @Override
    public void b(t_2 output) {
        extractor.init(output);
    }

    @Override
    public boolean d(s_2 input) throws IOException {
        return extractor.sniff(input);
    }

    @Override
    public r_2 f() {
        return this;
    }

    @Override
    public int g(s_2 input, l0_2 seekPosition) throws IOException {
        PositionHolder holder = new PositionHolder();
        holder.position = seekPosition.position;
        int result = extractor.read(input, holder);
        seekPosition.position = holder.position;
        return result;
    }

    @Override
    public List j() {
        return extractor.getSniffFailureDetails();
    }

    @Override
    public void release() {
        extractor.release();
    }
}
