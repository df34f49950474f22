/*
 * Mutable wrapper around one string that callers may read or replace.
 */
package app.inapp;

public class TextHolder {

  public String text;

  public TextHolder(String text) {

    this.text = text;
  }
}
