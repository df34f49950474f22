/*
 * Answers only for SdkConfiguration, comparing raw types so parameterized forms match too. It
 * hands that type to Moshi's reflective Kotlin adapter, which fills absent JSON fields from
 * constructor defaults. All other types get null so later factories can answer.
 */
package adapters

import com.permutive.android.config.api.model.SdkConfiguration
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

/**
 * Moshi adapter for SdkConfiguration, read by reflection so that missing fields take their
 * defaults.
 */
object ConfigAdapterFactory : JsonAdapter.Factory {
    private val kotlinAdapterFactory = KotlinJsonAdapterFactory()

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? =
        if (Types.getRawType(type) == SdkConfiguration::class.java) {
            kotlinAdapterFactory.create(type, annotations, moshi)
        } else {
            null
        }
}
