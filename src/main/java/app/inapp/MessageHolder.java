/*
 * Holds a Message through the generic ValueHolder, returned by getValue.
 */
package app.inapp;

import messages.Message;

public class MessageHolder extends ValueHolder<Message> {

  public MessageHolder(Message message) {
    super(message);
  }

}
