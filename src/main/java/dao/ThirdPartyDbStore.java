/*
 * Gives Room data access to usage rows awaiting report: a live list, inserts, single and bulk
 * deletes, and a trim that caps the table size.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import entity.UsageEntity;

import io.reactivex.Flowable;

import java.util.List;

/**
 * DAO for the usage table (third-party data usage waiting to be reported).
 */
@Dao
public interface ThirdPartyDbStore {

    /**
     * Room re-emits the full list whenever the table changes, so a reader also sees rows added
     * after it subscribed.
     */
    @Query("SELECT * FROM usage")
    Flowable<List<UsageEntity>> getUsages();

    @Query("DELETE FROM usage")
    void deleteAll();

    @Delete
    void delete(UsageEntity usage);

    @Insert
    void insert(UsageEntity usage);

    /**
     * Keeps only the newest maxRows rows.
     */
    @Query("DELETE FROM usage WHERE id NOT IN (SELECT id FROM usage ORDER BY id DESC LIMIT :maxRows)")
    void trim(int maxRows);
}
