/*
 * Annotated types are refused, and TrackBatchEventResponse gets the hand-written adapter. Any
 * class whose name starts with one of the two package prefixes is read reflectively, and
 * everything else returns null for other factories. The batch adapter takes its TrackEventResponse
 * and RequestError adapters from Moshi, so whichever factory answers for those types still applies
 * inside the batch response.
 */
package adapters

import arrow.core.Either
import com.permutive.android.common.model.RequestError
import com.permutive.android.event.api.model.TrackBatchEventResponse
import com.permutive.android.event.api.model.TrackEventResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

/**
 * Moshi adapters for the event and engine models. TrackBatchEventResponse has its own adapter;
 * the other models are read and written by reflection.
 */
object EventAdapterFactory : JsonAdapter.Factory {
    /**
     * Each prefix ends in a dot, so only classes in these packages or their subpackages match, not
     * a sibling package whose name merely starts the same way.
     */
    private val packages = listOf(
        "com.permutive.android.event.api.model.",
        "com.permutive.android.engine.model."
    )

    private val kotlinAdapterFactory = KotlinJsonAdapterFactory()

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val rawType = Types.getRawType(type)
        return when {
            annotations.isNotEmpty() -> null
            // This check comes before the package rule because the class lies in a listed package
            // and would otherwise be read reflectively.
            rawType == TrackBatchEventResponse::class.java -> TrackBatchEventResponseAdapter(moshi)
            packages.any { rawType.name.startsWith(it) } -> kotlinAdapterFactory.create(type, annotations, moshi)
            else -> null
        }
    }

    /**
     * Reads {"code": …, "body": …}: a code below 300 makes the body a TrackEventResponse (Right),
     * any other code a RequestError (Left).
     */
    private class TrackBatchEventResponseAdapter(moshi: Moshi) : JsonAdapter<TrackBatchEventResponse>() {
        /**
         * Both adapters are looked up once, when the factory builds this adapter, not on every
         * read.
         */
        private val responseAdapter = moshi.adapter(TrackEventResponse::class.java)
        private val errorAdapter = moshi.adapter(RequestError::class.java)

        override fun fromJson(reader: JsonReader): TrackBatchEventResponse? {
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull()
            }
            // Reading the whole object into a map first lets the code be known before the body is
            // converted, whatever order the keys come in.
            val json = reader.readJsonValue() as Map<*, *>
            // readJsonValue yields JSON numbers as Double, hence the cast through Number. A
            // missing or non-numeric code throws here.
            val code = (json["code"] as Number).toInt()
            // Code 200 or 299 gives Right(TrackEventResponse), while 300 or 404 gives
            // Left(RequestError).
            val body = if (code < 300) {
                Either.right(responseAdapter.fromJsonValue(json["body"]))
            } else {
                Either.left(errorAdapter.fromJsonValue(json["body"]))
            }
            // A JSON null body stays a null value inside the Either, as the adapters read it.
            @Suppress("UNCHECKED_CAST")
            return TrackBatchEventResponse(code, body as Either<RequestError, TrackEventResponse>)
        }

        override fun toJson(writer: JsonWriter, value: TrackBatchEventResponse?) {
            if (value == null) {
                writer.nullValue()
                return
            }
            writer.beginObject()
            writer.name("code").value(value.code)
            writer.name("body")
            // Either has exactly these two cases, so the when needs no else branch.
            when (val body = value.body) {
                is Either.Right -> responseAdapter.toJson(writer, body.b)
                is Either.Left -> errorAdapter.toJson(writer, body.a)
            }
            writer.endObject()
        }
    }
}
