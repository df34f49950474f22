package app.core;

import com.permutive.android.EventProperties;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class VideoEventMessage extends Lambda<String> implements Function0<String> {
    final String id;
    final String name;
    final EventProperties properties;

    VideoEventMessage(String id, String name, EventProperties properties) {
        super(0);
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    /**
     * The text is built only when invoke() is called. With null properties, string concatenation puts
     * the text "null" where the properties entry would be.
     */
    @Override
    public final String invoke() {
        return StringsKt.trimMargin("Video event tracked (id: "
                        + id + ")\n                           |"
                        + "name: " + name + "\n                           |"
                        + (this.properties
                        == null ? null : Intrinsics.stringPlus("properties: ", this.properties)),
                "|");
    }
}
