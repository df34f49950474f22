package i3;

import androidx.media3.extractor.ExtractorOutput;

/** Adapter: media3's ExtractorOutput under its shrunken name. */
public interface t_2 extends ExtractorOutput {
}
