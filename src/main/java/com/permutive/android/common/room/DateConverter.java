/*
 * Round-trips dates through epoch milliseconds for Room, so no time zone is involved.
 */
package com.permutive.android.common.room;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room converter: dates are stored as epoch milliseconds.
 */
public final class DateConverter {
    @TypeConverter
    public static long toTimestamp(Date date) {
        // The date must be non-null.
        return date.getTime();
    }

    @TypeConverter
    public static Date fromTimestamp(long timestamp) {
        return new Date(timestamp);
    }
}
