/*
 * Converts between Date and fixed-pattern UTC text, in both directions.
 */
package com.permutive.android.common.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Moshi adapter for dates as ISO-8601 text in UTC, e.g. "2024-01-31T12:00:00.000Z". Reading also
 * takes other UTC offsets.
 */
object DateAdapter {

    @ToJson
    fun toJson(date: Date): String = toDateString(date)

    /**
     * Text that does not match the pattern, including text without milliseconds, throws
     * ParseException. An offset such as +01:00 is subtracted, so 13:00+01:00 reads as 12:00 UTC.
     */
    @FromJson
    fun fromJson(text: String): Date = format().parse(text)

    fun toDateString(date: Date): String = format().format(date)

    // SimpleDateFormat is not thread-safe, so each use gets its own
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
