/*
 * Declares the Room database over six entity tables at schema version 2, with converters for
 * dates, maps and integer lists that Room applies to entity fields and DAO parameters. Room's
 * generated subclass implements the four abstract DAO accessors, while metricDao builds a new
 * MetricsDaoImpl over this database on every call, so two calls never return the same instance.
 * The Companion holder supplies the migration list for the builder.
 */
package com.permutive.android.common.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;

import app.metrics.MetricDao;
import app.metrics.MetricsDaoImpl;

import dao.ProfileDbStore;
import dao.ThirdPartyDbStore;

import database.EventDao;

import db.ErrorDbStore;

import entities.AliasRecord;
import entities.EventEntity;
import entities.MetricContext;
import entities.MetricEntry;
import entity.UsageEntity;

import model.ErrorEntity;

/**
 * The SDK's database. Room generates the implementation and the DAOs except the metrics DAO,
 * which is the hand-written MetricsDaoImpl.
 */
@Database(
        entities = {
                EventEntity.class,
                AliasRecord.class,
                ErrorEntity.class,
                UsageEntity.class,
                MetricEntry.class,
                MetricContext.class
        },
        version = 2,
        exportSchema = false
)
@TypeConverters({DateConverter.class, MapConverter.class, ListConverter.class})
public abstract class PermutiveDb extends RoomDatabase {

    public abstract EventDao eventDao();

    public abstract ErrorDbStore errorDao();

    public abstract ProfileDbStore aliasDao();

    public abstract ThirdPartyDbStore thirdPartyUsageDao();

    public MetricDao metricDao() {
        return new MetricsDaoImpl(this);
    }

    /**
     * Hides RoomDatabase's own Companion field, so that PermutiveDb.Companion names this holder.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The migrations handed to the database builder; there are none.
         */
        public Migration[] migration() {
            // An empty array registers no migration, so a database found at another version is
            // handled by whatever the builder is set to do when a migration is missing.
            return new Migration[0];
        }
    }
}
