/*
 * Room calls these static methods to keep a map of string keys to any values in one text column
 * and read it back. Both directions use one adapter, built once from the Moshi that
 * TrackerModuleKt.provideMoshi returns, so that Moshi's adapters decide how each value is written
 * and read.
 */
package com.permutive.android.common.room;

import androidx.room.TypeConverter;

import app.core.TrackerModuleKt;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.Map;

/**
 * Room converter: maps are stored as JSON text, written and read with the SDK's Moshi. A null map
 * is stored as NULL.
 */
public final class MapConverter {
    private static final JsonAdapter<Map<String, Object>> adapter =
            TrackerModuleKt.provideMoshi().adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

    @TypeConverter
    public static String fromMap(Map<String, Object> map) {
        return map == null ? null : adapter.toJson(map);
    }

    @TypeConverter
    public static Map<String, Object> toMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            return adapter.fromJson(json);
        } catch (IOException e) {
            // IOException is checked and the method declares none, so unreadable stored text
            // leaves as an unchecked error.
            throw new IllegalStateException("Cannot read stored map", e);
        }
    }
}
