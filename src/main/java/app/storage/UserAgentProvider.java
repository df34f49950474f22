/*
 * The property is read on each call, so a later change to http.agent shows up at once.
 */
package app.storage;

/**
 * The user agent sent with requests and error reports: the system's http.agent, or "Android"
 * when it is not set.
 */
public final class UserAgentProvider {
    public String userAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "Android";
    }
}
