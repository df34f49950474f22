package app.core;

import com.permutive.android.EventProperties;

final class VideoEventMessage extends hh.l_2<String> implements gh.a_2<String> {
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
     * The text is built only when a() is called. With null properties, string concatenation puts
     * the text "null" where the properties entry would be.
     */
    @Override
    public final String a() {
        return ph.m_2.h("Video event tracked (id: "
                        + id + ")\n                           |"
                        + "name: " + name + "\n                           |"
                        + (this.properties
                        == null ? null : hh.k_2.n("properties: ", this.properties)),
                null, 1, null);
    }
}
