/*
 * Gives Room data access to stored errors: insert, count since a time, delete older than a time,
 * and read the unpublished rows so each can be marked published by id.
 */
package db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import io.reactivex.Flowable;

import java.util.Date;
import java.util.List;

import model.ErrorEntity;

/**
 * DAO for the errors table.
 */
@Dao
public interface ErrorDbStore {

    /**
     * Errors stored after the given time.
     */
    @Query("SELECT count(*) FROM errors WHERE timestamp > :after")
    Flowable<Integer> countErrors(Date after);

    @Insert
    void insertError(ErrorEntity error);

    /**
     * The comparison is strict, so a row stamped exactly at before stays; countErrors likewise
     * leaves out a row stamped exactly at after.
     */
    @Query("DELETE FROM errors WHERE timestamp < :before")
    void deleteErrorsBefore(Date before);

    @Query("SELECT * FROM errors WHERE published = 0")
    Flowable<List<ErrorEntity>> unpublishedErrors();

    @Query("UPDATE errors SET published = 1 WHERE id = :id")
    void markPublished(long id);
}
