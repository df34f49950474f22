package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A row of the errors table: one reported error, kept until it is published and out of the
 * reporting window. An id of 0 makes the database assign one.
 */
@Entity(tableName = "errors")
data class ErrorEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Date,
    val published: Boolean,
    val userId: String,
    val hostApp: String,
    val device: String,
    val scriptVersion: String,
    val message: String,
    val stackTrace: String?,
    val sdkVersion: String,
    val userAgent: String
)
