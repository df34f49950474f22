/*
 * A plain mutable holder filled field by field. customData is created empty and never replaced, so
 * callers add entries to it rather than assign it.
 */
package messages;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-app or inbox message as a click reports it: its ids, content, the named fields of its data
 * and every other data key in customData.
 */
public class Message {
  public String displayedMessageId;
  public String activeMessageId;
  public String lastClickedMessageId;
  public String content;
  public String text;
  public String title;
  public String cid;
  public final Map<String, String> customData = new HashMap<>();
}
