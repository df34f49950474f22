package entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A row of the usage table: how third-party data was used in a session, kept until it is
 * reported. An id of 0 makes the database assign one.
 */
@Entity(tableName = "usage")
data class UsageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val sessionId: String,
    val timestamp: Date,
    val usageData: Map<String, Any>
)
