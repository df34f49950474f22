/*
 * Supplies the platform string for client info: the event name of ClientEventType.ANDROID, the
 * same whatever device runs it.
 */
package app.context

import android.content.Context
import client.ClientEventType
import context.PlatformProvider

/**
 * The platform is always the Android client type.
 */
class DeviceInfoProvider(context: Context) : PlatformProvider {
    override fun platform(): String = ClientEventType.ANDROID.eventName
}
