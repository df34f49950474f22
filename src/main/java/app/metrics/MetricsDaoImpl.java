/*
 * Keeps metric rows and the contexts they belong to in two Room tables, metrics and
 * metric_contexts, linked by each entry's contextId. The constructor builds four adapters once,
 * each pairing an SQL statement with a bind method that copies entity fields into numbered
 * placeholders; insertContext, insertMetric, deleteContext and deleteMetrics run them. The count
 * methods and findContexts read through a pooled RoomSQLiteQuery that is released after one cursor
 * pass. observeMetrics and observeContexts instead return Flowables that rerun their query
 * whenever Room reports a change to the named table. insertMetrics and recordMetric wrap
 * MetricDao's own versions in a single transaction.
 */
package app.metrics;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import com.permutive.android.common.room.DateConverter;
import com.permutive.android.common.room.MapConverter;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import entities.MetricContext;
import entities.MetricEntry;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

/**
 * DAO for the metrics and metric_contexts tables. Writes follow one order: beginTransaction() before
 * the try, setTransactionSuccessful() as the last step inside it, and endTransaction() in finally, so
 * endTransaction() runs even when the work throws and setTransactionSuccessful() is then skipped.
 * Direct queries and writes call assertNotSuspendingTransaction() first.
 */
public final class MetricsDaoImpl extends MetricDao {
    /**
     * The one Room database behind all four adapters, every query and every transaction call in
     * this class.
     */
    private final RoomDatabase database;

    /**
     * Built once with its INSERT statement and reused for each insertMetric call.
     */
    private final EntityInsertionAdapter<MetricEntry> metricInsertAdapter;

    private final EntityInsertionAdapter<MetricContext> contextInsertAdapter;

    /**
     * Both delete adapters match rows by id alone, so an entity needs only its id set to be
     * deleted.
     */
    private final EntityDeletionOrUpdateAdapter<MetricEntry> metricDeleteAdapter;

    private final EntityDeletionOrUpdateAdapter<MetricContext> contextDeleteAdapter;

    /**
     * Only builds the adapters, all on the database passed here; no SQL runs until one of the
     * methods is called.
     */
    public MetricsDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.metricInsertAdapter = new EntityInsertionAdapter<MetricEntry>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict fail the statement with an exception.
                // nullif(?, 0) sends NULL in place of an id of 0, so an entry built with id 0 is
                // not stored with id 0, while an entry with id 7 is written as 7.
                return "INSERT OR ABORT INTO `metrics` (`id`,`name`,`value`,`time`,`contextId`,`dimensions`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MetricEntry entry) {
                // Placeholder numbers 1 to 6 follow the column order in createQuery, so adding or
                // moving a column means renumbering every bind here.
                statement.bindLong(1, entry.getId());
                // A null name is written as SQL NULL through bindNull instead of bindString.
                if (entry.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entry.getName());
                }
                statement.bindDouble(3, entry.getValue());
                // Dates are stored as longs through DateConverter.toTimestamp, and observeMetrics
                // turns them back with fromTimestamp, so both directions must change together.
                statement.bindLong(4, DateConverter.toTimestamp(entry.getTime()));
                statement.bindLong(5, entry.getContextId());
                // Dimensions are stored as the string MapConverter.fromMap produces, or as NULL
                // when it returns null; observeMetrics reads them back with MapConverter.toMap.
                final String _tmp = MapConverter.fromMap(entry.getDimensions());
                if (_tmp == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, _tmp);
                }
            }
        };
        this.contextInsertAdapter = new EntityInsertionAdapter<MetricContext>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE differs from the metrics insert: a conflicting context row is skipped
                // without an exception. The same nullif turns an id of 0 into NULL.
                return "INSERT OR IGNORE INTO `metric_contexts` (`id`,`eventCount`,`segmentCount`,`referrer`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final MetricContext entry) {
                // Binds follow the createQuery column order: id, eventCount, segmentCount,
                // referrer.
                statement.bindLong(1, entry.getId());
                statement.bindLong(2, entry.getEventCount());
                statement.bindLong(3, entry.getSegmentCount());
                // A null referrer is stored as SQL NULL.
                if (entry.getReferrer() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entry.getReferrer());
                }
            }
        };
        this.metricDeleteAdapter = new EntityDeletionOrUpdateAdapter<MetricEntry>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `metrics` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MetricEntry entry) {
                // Only the id is bound, so name, value and the other fields of the entry play no
                // part in the delete.
                statement.bindLong(1, entry.getId());
            }
        };
        this.contextDeleteAdapter = new EntityDeletionOrUpdateAdapter<MetricContext>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `metric_contexts` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MetricContext entry) {
                statement.bindLong(1, entry.getId());
            }
        };
    }

    @Override
    public int countAllMetrics() {
        final String _sql = "\n" +
                "        SELECT count(*) from metrics\n" +
                "        ";
        // Acquired with 0 arguments because the query has no placeholders; the statement must
        // reach release() in the finally below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // count(*) returns one row even for an empty table, so the else branch runs only if
            // the cursor has no rows at all.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally happens even when reading
            // throws, which returns the statement to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertMetrics( MetricContext context,  List<MetricEntry> entries) {
        database.beginTransaction();
        try {
            // Everything the MetricDao version writes happens between beginTransaction() and
            // endTransaction() here; if it throws, setTransactionSuccessful() is not reached.
            super.insertMetrics(context, entries);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected int deleteContext(MetricContext context) {
        int _total = 0;
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            _total += contextDeleteAdapter.handle(context);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return _total;
    }

    @Override
    protected int deleteMetrics(MetricEntry... metrics) {
        int _total = 0;
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            _total += metricDeleteAdapter.handleMultiple(metrics);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return _total;
    }

    @Override
    protected List<MetricContext> findContexts(int segmentCount,  int eventCount,
                                               String referrer) {
        // LIMIT 1 means the returned list holds zero or one context.
        final String _sql = "\n" +
                "        SELECT * from metric_contexts\n" +
                "        WHERE segmentCount = ?\n" +
                "        AND eventCount = ?\n" +
                "        AND referrer = ?\n" +
                "        LIMIT 1\n" +
                "    ";
        // 3 is the placeholder count; the binds below go in the order the placeholders appear in
        // the WHERE clause: segmentCount, eventCount, referrer.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindLong(1, segmentCount);
        _statement.bindLong(2, eventCount);
        if (referrer == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, referrer);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws if the result lacks a column, before any row is read.
            final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _columnIndexOfEventCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eventCount");
            final int _columnIndexOfSegmentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentCount");
            final int _columnIndexOfReferrer = CursorUtil.getColumnIndexOrThrow(_cursor, "referrer");
            // Sized from getCount() so the list does not need to grow while rows are added.
            final List<MetricContext> _result = new ArrayList<MetricContext>(_cursor.getCount());
            // Each row is copied into a new MetricContext in constructor order: id, eventCount,
            // segmentCount, referrer.
            while (_cursor.moveToNext()) {
                final MetricContext _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_columnIndexOfId);
                final int _tmpEventCount;
                _tmpEventCount = _cursor.getInt(_columnIndexOfEventCount);
                final int _tmpSegmentCount;
                _tmpSegmentCount = _cursor.getInt(_columnIndexOfSegmentCount);
                final String _tmpReferrer;
                _tmpReferrer = _cursor.getString(_columnIndexOfReferrer);
                _item = new MetricContext(_tmpId, _tmpEventCount, _tmpSegmentCount, _tmpReferrer);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public io.reactivex.Flowable<List<MetricEntry>> observeMetrics(long contextId) {
        final String _sql = "\n" +
                "        SELECT * from metrics\n" +
                "        WHERE contextId = ?\n" +
                "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // contextId is bound once here, so every list the Flowable emits is for that context. Only
        // the metrics table is named, so a change to metric_contexts alone does not trigger a new
        // read.
        _statement.bindLong(1, contextId);
        // call() runs the same statement every time it is invoked, so release() is deferred to
        // finalize() rather than called after each read.
        return RxRoom.createFlowable(database, true, new String[]{"metrics"}, new Callable<List<MetricEntry>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<MetricEntry> call() throws Exception {
                // Unlike the direct queries, this read is wrapped in beginTransaction(),
                // setTransactionSuccessful() and endTransaction() and does not call
                // assertNotSuspendingTransaction().
                database.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                    try {
                        // Same by-name column lookup as findContexts, here for the six metrics
                        // columns.
                        final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _columnIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                        final int _columnIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                        final int _columnIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                        final int _columnIndexOfContextId = CursorUtil.getColumnIndexOrThrow(_cursor, "contextId");
                        final int _columnIndexOfDimensions = CursorUtil.getColumnIndexOrThrow(_cursor, "dimensions");
                        final List<MetricEntry> _result = new ArrayList<MetricEntry>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final MetricEntry _item;
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_columnIndexOfId);
                            final String _tmpName;
                            _tmpName = _cursor.getString(_columnIndexOfName);
                            final double _tmpValue;
                            _tmpValue = _cursor.getDouble(_columnIndexOfValue);
                            final Date _tmpTime;
                            _tmpTime = DateConverter.fromTimestamp(_cursor.getLong(_columnIndexOfTime));
                            final long _tmpContextId;
                            _tmpContextId = _cursor.getLong(_columnIndexOfContextId);
                            final Map<String, Object> _tmpDimensions;
                            final String _tmp_1;
                            _tmp_1 = _cursor.getString(_columnIndexOfDimensions);
                            _tmpDimensions = MapConverter.toMap(_tmp_1);
                            _item = new MetricEntry(_tmpId, _tmpName, _tmpValue, _tmpTime, _tmpContextId, _tmpDimensions);
                            _result.add(_item);
                        }
                        // setTransactionSuccessful runs only after every row has been copied; if a
                        // read throws, the outer finally ends the transaction without it.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    // Runs after the inner finally has closed the cursor, so the cursor is never
                    // left open past the end of the transaction.
                    database.endTransaction();
                }
            }
        });
    }

    @Override
    protected int countMetrics(long contextId) {
        final String _sql = "\n" +
                "        SELECT count(*) from metrics\n" +
                "        WHERE contextId = ?\n" +
                "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, contextId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void recordMetric( int segmentCount,  int eventCount, String referrer,
                              String name, double value, Map<String, ?> dimensions, Date time) {
        // Same wrapping as insertMetrics: the MetricDao version runs between beginTransaction() and
        // endTransaction(), with setTransactionSuccessful() skipped if it throws.
        database.beginTransaction();
        try {
            super.recordMetric(segmentCount, eventCount, referrer, name, value, dimensions, time);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected long insertContext(MetricContext context) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            final long _result = contextInsertAdapter.insertAndReturnId(context);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected long insertMetric(MetricEntry entry) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            final long _result = metricInsertAdapter.insertAndReturnId(entry);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public io.reactivex.Flowable<List<MetricContext>> observeContexts() {
        final String _sql = "\n" +
                "        SELECT * from metric_contexts\n" +
                "        ORDER BY id ASC\n" +
                "        ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Like observeMetrics, the statement is reused by every call() and passed to release() only from
        // finalize().
        return RxRoom.createFlowable(database, true, new String[]{"metric_contexts"}, new Callable<List<MetricContext>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<MetricContext> call() throws Exception {
                database.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                    try {
                        final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _columnIndexOfEventCount = CursorUtil.getColumnIndexOrThrow(_cursor, "eventCount");
                        final int _columnIndexOfSegmentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentCount");
                        final int _columnIndexOfReferrer = CursorUtil.getColumnIndexOrThrow(_cursor, "referrer");
                        final List<MetricContext> _result = new ArrayList<MetricContext>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final MetricContext _item;
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_columnIndexOfId);
                            final int _tmpEventCount;
                            _tmpEventCount = _cursor.getInt(_columnIndexOfEventCount);
                            final int _tmpSegmentCount;
                            _tmpSegmentCount = _cursor.getInt(_columnIndexOfSegmentCount);
                            final String _tmpReferrer;
                            _tmpReferrer = _cursor.getString(_columnIndexOfReferrer);
                            _item = new MetricContext(_tmpId, _tmpEventCount, _tmpSegmentCount, _tmpReferrer);
                            _result.add(_item);
                        }
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        });
    }
}
