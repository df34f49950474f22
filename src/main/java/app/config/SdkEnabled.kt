package app.config

import com.permutive.android.config.api.model.SdkConfiguration

/**
 * Whether the configuration lets the SDK run on this device, app and SDK version. The
 * configuration turns the SDK on or off as a whole.
 */
@Suppress("UNUSED_PARAMETER")
fun isSdkEnabled(
    manufacturer: String,
    release: String,
    packageName: String,
    appVersion: String,
    sdkVersion: String,
    config: SdkConfiguration
): Boolean = config.enableSdk
