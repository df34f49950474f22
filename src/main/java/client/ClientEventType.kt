/*
 * Each constant carries the lowercase text used in place of its name.
 */
package client

/**
 * The client types of the events this SDK records; eventName is the "type" of an event's client
 * info.
 */
enum class ClientEventType(val eventName: String) {
    ANDROID("android")
}
