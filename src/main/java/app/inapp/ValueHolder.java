/*
 * Generic wrapper whose reference is fixed at construction and readable by subclasses and
 * getValue.
 */
package app.inapp;

public class ValueHolder<T> {

  protected final T value;

  public ValueHolder(T message) {
    this.value = message;
  }

  public T getValue() {
    return value;
  }
}
