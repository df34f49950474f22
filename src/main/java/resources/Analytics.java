/*
 * Collects message events in memory behind one shared instance. trackMessageEvent appends under
 * the instance lock, and getEvents hands back a copy made under that same lock. A caller that
 * iterates the returned list therefore never races a concurrent append and never sees events added
 * later.
 */
package resources;

import java.util.ArrayList;
import java.util.List;

import messages.Message;

/**
 * Records message events in the order they are tracked; needs no setup.
 */
public final class Analytics {
  public static final Analytics INSTANCE = new Analytics();

  private final List<MessageEvent> events = new ArrayList<>();

  private Analytics() {
  }

  public synchronized void trackMessageEvent(String source, Message message, String action, String messageId) {
    events.add(new MessageEvent(source, message, action, messageId));
  }

  public synchronized List<MessageEvent> getEvents() {
    // A fresh list on every call, so a caller that changes the result leaves the recorded events
    // untouched.
    return new ArrayList<>(events);
  }

  /** One tracked event: where the message was shown, what was done and to which message. */
  public static final class MessageEvent {
    public final String source;
    public final Message message;
    public final String action;
    public final String messageId;

    MessageEvent(String source, Message message, String action, String messageId) {
      this.source = source;
      this.message = message;
      this.action = action;
      this.messageId = messageId;
    }
  }
}
