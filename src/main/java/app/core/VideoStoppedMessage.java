/*
 * Lazily built log text for a stopped video; the media id is read through MediaTracker.getMediaId
 * only when the logger invokes it.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VideoStoppedMessage extends Lambda<String> implements Function0<String> {
    final MediaTracker mediaTracker;

    VideoStoppedMessage(MediaTracker mediaTracker) {
        super(0);
        this.mediaTracker = mediaTracker;
    }

    @Override
    public final String invoke() {
        return "Video stopped (id: " + MediaTracker.getMediaId(mediaTracker) + ")";
    }
}
