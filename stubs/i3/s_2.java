package i3;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ForwardingExtractorInput;

/** Adapter: a media3 ExtractorInput under its shrunken name. */
public class s_2 extends ForwardingExtractorInput {
    public s_2(ExtractorInput input) {
        super(input);
    }
}
