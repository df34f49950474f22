/*
 * Declares setters that record the url, referrer, title and content id of what the app currently
 * shows.
 */
package context;

import android.net.Uri;

/**
 * Records what the host app currently shows. Every value may be null.
 */
public interface ClientContextRecorder {
    void setUrl(Uri url);

    void setReferrer(Uri referrer);

    void setTitle(String title);

    void setContentId(String contentId);
}
