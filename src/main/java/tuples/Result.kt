package tuples

/**
 * A value that may be absent: ResultEmpty has none, ResultFailure carries one (the name is kept
 * from the callers; a "failure" here is simply the case with a value).
 */
sealed class Result<out T> {

    /**
     * The carried value, or null for ResultEmpty.
     */
    fun orNull(): T? = when (this) {
        is ResultEmpty -> null
        is ResultFailure -> value
    }

    /**
     * Maps a carried value; ResultEmpty stays empty.
     */
    fun <R> map(transform: (T) -> R): Result<R> = when (this) {
        is ResultEmpty -> ResultEmpty
        is ResultFailure -> ResultFailure(transform(value))
    }

    /**
     * Keeps a carried value only if it matches; otherwise gives ResultEmpty.
     */
    fun filter(predicate: (T) -> Boolean): Result<T> = when (this) {
        is ResultEmpty -> ResultEmpty
        is ResultFailure -> if (predicate(value)) this else ResultEmpty
    }

    companion object {
        fun <T> empty(): Result<T> = ResultEmpty
    }
}

object ResultEmpty : Result<Nothing>()

data class ResultFailure<out T>(val value: T) : Result<T>()

/**
 * ResultEmpty for null, otherwise ResultFailure with the value.
 */
fun <T> fromNullable(value: T?): Result<T> = if (value == null) ResultEmpty else ResultFailure(value)

fun <T> T?.toResult(): Result<T> = fromNullable(this)

/**
 * The carried value, or the result of default for ResultEmpty.
 */
fun <T> Result<T>.getOrElse(default: () -> T): T = when (this) {
    is ResultEmpty -> default()
    is ResultFailure -> value
}

typealias Tuple5<A, B, C, D, E> = arrow.core.Tuple5<A, B, C, D, E>
