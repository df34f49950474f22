/*
 * Moshi asks this factory for each type it must read or write. Only unannotated parameterized
 * types whose raw type is Pair or Option get an adapter, built from the adapters Moshi already has
 * for the type arguments. Every other type gets null, so later factories can answer. The Pair
 * adapter is wrapped null-safe, while the Option adapter handles JSON null itself because null
 * stands for None.
 */
package adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import arrow.core.Option
import arrow.core.None
import arrow.core.Some

/**
 * Moshi adapters for the generic holders: kotlin.Pair as {"first": …, "second": …}, and
 * Option as its value, with JSON null for None.
 */
object CollectionAdapterFactory : JsonAdapter.Factory {

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // A bare Pair or Option used without type arguments is not a ParameterizedType, so it
        // falls through to null here.
        if (annotations.isNotEmpty() || type !is ParameterizedType) {
            return null
        }
        return when (type.rawType) {
            Pair::class.java -> PairAdapter<Any?, Any?>(
                moshi.adapter(type.actualTypeArguments[0]),
                moshi.adapter(type.actualTypeArguments[1])
            ).nullSafe()
            // This adapter is not wrapped in nullSafe, because a JSON null has to reach fromJson
            // to become None rather than a null Option.
            Option::class.java -> OptionAdapter<Any?>(moshi.adapter(type.actualTypeArguments[0]))
            else -> null
        }
    }

    private class PairAdapter<A, B>(
        private val firstAdapter: JsonAdapter<A>,
        private val secondAdapter: JsonAdapter<B>
    ) : JsonAdapter<Pair<A, B>>() {

        /**
         * Keys may come in any order, and unknown keys are skipped. A missing key leaves its side
         * null, so {"second": 2} reads as Pair(null, 2).
         */
        override fun fromJson(reader: JsonReader): Pair<A, B> {
            var first: A? = null
            var second: B? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "first" -> first = firstAdapter.fromJson(reader)
                    "second" -> second = secondAdapter.fromJson(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            @Suppress("UNCHECKED_CAST")
            return Pair(first as A, second as B)
        }

        override fun toJson(writer: JsonWriter, value: Pair<A, B>?) {
            writer.beginObject()
            writer.name("first")
            // value is non-null here because the nullSafe wrapper writes JSON null itself and
            // never passes null in.
            firstAdapter.toJson(writer, value!!.first)
            writer.name("second")
            secondAdapter.toJson(writer, value.second)
            writer.endObject()
        }
    }

    private class OptionAdapter<T>(
        private val valueAdapter: JsonAdapter<T>
    ) : JsonAdapter<Option<T>>() {

        /**
         * It peeks first so that a JSON null is consumed and becomes None. Anything else becomes
         * Some, even when the inner adapter reads it as null, which gives Some(null).
         */
        override fun fromJson(reader: JsonReader): Option<T> =
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Unit>()
                None
            } else {
                @Suppress("UNCHECKED_CAST")
                Some(valueAdapter.fromJson(reader) as T)
            }

        override fun toJson(writer: JsonWriter, value: Option<T>?) {
            // None and a null Option are both written as JSON null, so both read back as None.
            when (value) {
                is Some -> valueAdapter.toJson(writer, value.t)
                else -> writer.nullValue()
            }
        }
    }
}
