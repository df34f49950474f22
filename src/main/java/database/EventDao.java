/*
 * Drives the event life cycle in the events table. Tracked rows are inserted and trimmed to a cap,
 * and unprocessed rows, which have no session id, are read in order and written back once
 * processed. Unpublished rows are counted, read and then updated with a new time and status, and a
 * user's processed rows are read to rebuild engine state. Sorting by time and then id keeps rows
 * with equal times in the order they were inserted.
 */
package database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import entities.EventEntity;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;

/**
 * DAO for the events table. An event counts as processed once the pipeline has given it a session
 * id; processed events with status UNPUBLISHED, a user id and a session id are the ones to publish.
 */
@Dao
public abstract class EventDao {

    @Query("SELECT count(*) > 0 FROM events WHERE sessionId IS NULL")
    public abstract Flowable<Boolean> hasUnprocessedEvents();

    @Query("SELECT * FROM events WHERE sessionId IS NULL ORDER BY time, id")
    public abstract Single<List<EventEntity>> unprocessedEvents();

    /**
     * Gives every unpublished event the user id.
     */
    @Query("UPDATE events SET userId = :userId WHERE status = 'UNPUBLISHED'")
    public abstract void updateUserId(String userId);

    /**
     * Uses exactly the filter of unpublishedEvents, so the count equals the size of that list.
     */
    @Query("SELECT count(*) FROM events WHERE status = 'UNPUBLISHED' AND userId IS NOT NULL AND sessionId IS NOT NULL")
    public abstract Flowable<Integer> countUnpublishedEvents();

    @Query("SELECT * FROM events WHERE status = 'UNPUBLISHED' AND userId IS NOT NULL AND sessionId IS NOT NULL ORDER BY time, id")
    public abstract Single<List<EventEntity>> unpublishedEvents();

    @Query("UPDATE events SET time = :time, status = :status WHERE id = :id")
    public abstract void updateEvent(long id, Date time, String status);

    /**
     * Stores the processed events: new ones (id 0) are added, stored ones are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void removeEvents(List<EventEntity> events);

    @Query("SELECT * FROM events WHERE userId = :userId AND sessionId IS NOT NULL ORDER BY time, id")
    public abstract Single<List<EventEntity>> processedEventsForUser(String userId);

    /**
     * An empty id list deletes nothing.
     */
    @Query("DELETE FROM events WHERE id IN (:ids)")
    public abstract void deleteEvents(List<Long> ids);

    /**
     * Adds the events, then keeps only the newest maxEvents rows of the table.
     */
    @Transaction
    public void insertEvents(int maxEvents, EventEntity... events) {
        // The insert and the trim commit together, so the table is never left above the cap
        // between them.
        insert(events);
        trim(maxEvents);
    }

    @Query("SELECT count(*) FROM events")
    public abstract Flowable<Integer> countEvents();

    @Insert
    protected abstract void insert(EventEntity... events);

    /**
     * Ranks rows by time and then id, newest first. With maxEvents 3 and rows at times 1, 2, 3 and
     * 4, the row at time 1 is deleted, even if it was inserted just now with an old time. A
     * maxEvents of 0 deletes every row.
     */
    @Query("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY time DESC, id DESC LIMIT :maxEvents)")
    protected abstract void trim(int maxEvents);
}
