/*
 * Builds a message record from a click on an in-app or inbox message and reports it to analytics
 * in the constructor itself. Ids and content go into a new Message, each key of the JSON data goes
 * into text, title, cid or custom data, and then one message event is sent.
 */
package app.inapp;

import resources.Analytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import messages.Message;

public class InAppClickTracker extends ValueHolder<MessageContent> {

  public InAppClickTracker(String displayedMessageId, String activeMessageId,
      String lastClickedMessageId,
      String content, String messageId,
      Integer buttonId,
      boolean isInbox,
      String data) {
    super(new MessageContent(messageId, buttonId, isInbox));

    value.message = new Message();
    value.message.displayedMessageId = displayedMessageId;
    value.message.activeMessageId = activeMessageId;
    value.message.lastClickedMessageId = lastClickedMessageId;
    value.message.content = content;

    // Invalid JSON is printed and skipped; fields read before the failure stay set, and the event
    // is still tracked.
    if (data != null) {
      try {
        JSONObject json = new JSONObject(data);

        Iterator<String> keysIt = json.keys();
        while (keysIt.hasNext()) {
          String key = keysIt.next();
          if (key.equals("text")) {
            value.message.text = json.getString(key);
          } else if (key.equals("title")) {
            value.message.title = json.getString(key);
          } else if (key.equals("cid")) {
            value.message.cid = json.getString(key);
          } else {
            value.message.customData.put(key, json.getString(key));
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Source is inbox or inapp by the flag; a button id of 0 is a dismiss, while null or any other
    // id is a click.
    Analytics.INSTANCE.trackMessageEvent(isInbox ? "inbox" : "inapp", value.message, (buttonId != null && buttonId == 0) ? "dismiss" : "click", messageId);
  }
}
