/*
 * Mutable click record; the constructor leaves message null for its creator to fill in afterwards.
 */
package app.inapp;

import messages.Message;

public class MessageContent {

  public Message message;
  public String messageId;
  public Integer buttonId;
  public boolean isInbox;

  public MessageContent(String messageId, Integer buttonId, boolean isInbox) {

    this.messageId = messageId;
    this.buttonId = buttonId;
    this.isInbox = isInbox;
  }
}
