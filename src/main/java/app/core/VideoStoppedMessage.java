package app.core;

final class VideoStoppedMessage extends hh.l_2<String> implements gh.a_2<String> {
    final MediaTracker mediaTracker;

    VideoStoppedMessage(MediaTracker mediaTracker) {
        super(0);
        this.mediaTracker = mediaTracker;
    }

    /**
     * Uses MediaTracker.getMediaId, so the id matches the one in the logged view event.
     */
    @Override
    public final String a() {
        return "Video stopped (id: " + MediaTracker.getMediaId(mediaTracker) + ")";
    }
}
