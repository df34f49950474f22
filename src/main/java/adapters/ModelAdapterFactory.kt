/*
 * Matches a type by the name of its raw class against six package prefixes and hands matches to
 * Moshi's reflective Kotlin adapter, returning null otherwise. Unlike EventAdapterFactory, it does
 * not refuse annotated types and passes the annotations on to the reflective factory. Its prefixes
 * do not overlap with those of the event or config factories.
 */
package adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

/**
 * Moshi adapters for the request, response and stored-state models (Kotlin classes, read and
 * written by reflection). Event, engine and config models are left to their own factories.
 */
object ModelAdapterFactory : JsonAdapter.Factory {
    private val packages = listOf(
        "com.permutive.android.common.model.",
        "com.permutive.android.identify.api.model.",
        "com.permutive.android.state.",
        "com.permutive.android.thirdparty.api.model.",
        "com.permutive.android.metrics.api.model.",
        "com.permutive.android.errorreporting.api.model."
    )

    private val kotlinAdapterFactory = KotlinJsonAdapterFactory()

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val name = Types.getRawType(type).name
        return if (packages.any { name.startsWith(it) }) {
            kotlinAdapterFactory.create(type, annotations, moshi)
        } else {
            null
        }
    }
}
