/*
 * Exposes the SDK configuration as a stream that other components read, such as the event cache
 * size limit.
 */
package config

import com.permutive.android.config.api.model.SdkConfiguration
import io.reactivex.Observable

/**
 * The SDK configuration. A subscriber gets the latest configuration at once, if there is one,
 * then every change.
 */
interface ConfigProvider {
    val configuration: Observable<SdkConfiguration>
}
