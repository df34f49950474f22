package config;

/**
 * The configuration a ConfigHolder carries; it holds nothing of its own.
 */
public class Config {
}
