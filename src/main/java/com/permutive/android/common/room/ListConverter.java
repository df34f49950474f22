/*
 * Room calls these two static methods to keep a list of integers in one text column and read it
 * back: Moshi writes the list as a JSON array, for example [3, 7] as "[3,7]", and null stays null
 * both ways.
 */
package com.permutive.android.common.room;

import androidx.room.TypeConverter;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.List;

/**
 * Room converter: lists of segment ids are stored as JSON arrays. A null list is stored as NULL.
 */
public final class ListConverter {
    private static final JsonAdapter<List<Integer>> adapter =
            new Moshi.Builder().build().adapter(Types.newParameterizedType(List.class, Integer.class));

    @TypeConverter
    public static String fromList(List<Integer> list) {
        return list == null ? null : adapter.toJson(list);
    }

    @TypeConverter
    public static List<Integer> toList(String json) {
        if (json == null) {
            return null;
        }
        try {
            return adapter.fromJson(json);
        } catch (IOException e) {
            // IOException is checked and the method declares none, so unreadable stored text is
            // rethrown as an unchecked error.
            throw new IllegalStateException("Cannot read stored list", e);
        }
    }
}
