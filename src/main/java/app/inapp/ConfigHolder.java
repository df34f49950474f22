/*
 * Holds a Config through the generic ValueHolder, read back with getValue.
 */
package app.inapp;

import config.Config;

public class ConfigHolder extends ValueHolder<Config>{
  public ConfigHolder(Config config) {
    super(config);
  }
}
