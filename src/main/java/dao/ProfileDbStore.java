/*
 * Gives Room data access to the aliases table: a live stream of all rows, a replacing insert and
 * deletion by tag.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Flowable;

import java.util.List;

import entities.AliasRecord;

/**
 * DAO for the aliases table.
 */
@Dao
public interface ProfileDbStore {

    @Query("SELECT * FROM aliases")
    Flowable<List<AliasRecord>> aliases();

    /**
     * REPLACE means a second alias with the same tag overwrites the first, so each tag keeps
     * exactly one identity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(AliasRecord alias);

    @Query("DELETE FROM aliases WHERE tag = :tag")
    void deleteByTag(String tag);
}
