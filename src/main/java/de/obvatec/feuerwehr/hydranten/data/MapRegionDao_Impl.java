/*
 * Stores and reads map regions in a Room database table named map_regions, which has the columns
 * regionId, displayName, mapFileName, sortOrder and isBuiltIn. The three writes (upsert and the
 * two deletes) each run through CoroutinesRoom.execute inside an explicit transaction and suspend
 * the caller until it commits. The reads getAll, getById and count suspend once. observeAll
 * instead returns a Flow that re-runs its query each time map_regions is written. The insertion
 * adapter and both delete statements are built once in the constructor and reused by every call,
 * while each read acquires its own query object.
 */
package de.obvatec.feuerwehr.hydranten.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MapRegionDao_Impl implements MapRegionDao {
  // The database on which every query and transaction in this class runs, supplied once through
  // the constructor.
  private final RoomDatabase __db;

  // Writes one MapRegionEntity per insert call using the INSERT OR REPLACE statement defined
  // below.
  private final EntityInsertionAdapter<MapRegionEntity> __insertionAdapterOfMapRegionEntity;

  // Reusable delete statement that removes a region only while its isBuiltIn flag is 0.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserRegion;

  // Reusable delete statement that removes a region by id whatever its isBuiltIn flag is.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRegionId;

  public MapRegionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMapRegionEntity = new EntityInsertionAdapter<MapRegionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means that a row clashing with an existing row on a key or unique constraint
        // replaces that row instead of failing, which is what gives upsert its meaning.
        return "INSERT OR REPLACE INTO `map_regions` (`regionId`,`displayName`,`mapFileName`,`sortOrder`,`isBuiltIn`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MapRegionEntity entity) {
        // Bind positions 1 to 5 follow the column list in the query above, so reordering one side
        // without the other writes values into the wrong columns.
        statement.bindString(1, entity.getRegionId());
        statement.bindString(2, entity.getDisplayName());
        statement.bindString(3, entity.getMapFileName());
        statement.bindLong(4, entity.getSortOrder());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and the readers below turn
        // any nonzero value back into true.
        final int _tmp = entity.isBuiltIn() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfDeleteUserRegion = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The isBuiltIn = 0 guard protects built-in regions. Calling deleteUserRegion with a
        // built-in region's id matches no row and returns 0.
        final String _query = "DELETE FROM map_regions WHERE regionId = ? AND isBuiltIn = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRegionId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM map_regions WHERE regionId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final MapRegionEntity region, final Continuation<? super Unit> $completion) {
    // The true argument tells Room this is write work in a transaction. The explicit begin and end
    // below still wrap the insert itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMapRegionEntity.insert(region);
          // The transaction is marked successful only after the insert returns. If the insert
          // throws, endTransaction in the finally block closes it unmarked and the write is rolled
          // back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteUserRegion(final String regionId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire hands out the shared statement, so it must be handed back in the outer finally
        // block for later calls to reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserRegion.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, regionId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed. That number is 0 when no
            // region has this id or, here, when the region is built in.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteUserRegion.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByRegionId(final String regionId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Same steps as deleteUserRegion, but the query has no isBuiltIn condition, so built-in
        // regions are removed as well.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRegionId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, regionId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByRegionId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<MapRegionEntity>> observeAll() {
    // Rows are ordered by sortOrder, and display names break ties. For example, regions with
    // sortOrder 0 "B", 0 "A" and -1 "C" come back as C, A, B.
    final String _sql = "SELECT * FROM map_regions ORDER BY sortOrder ASC, displayName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query does not run in a transaction. The table array makes the Flow run the
    // query again each time map_regions is invalidated, for example after upsert or either delete.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"map_regions"}, new Callable<List<MapRegionEntity>>() {
      @Override
      @NonNull
      public List<MapRegionEntity> call() throws Exception {
        // The cursor is not copied into memory first and no cancellation signal is passed, so a
        // query already running cannot be aborted from here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on every run, and a missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfRegionId = CursorUtil.getColumnIndexOrThrow(_cursor, "regionId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfMapFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "mapFileName");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfIsBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuiltIn");
          // Presizing the list to the cursor's row count avoids regrowing it while rows are added.
          final List<MapRegionEntity> _result = new ArrayList<MapRegionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MapRegionEntity _item;
            final String _tmpRegionId;
            _tmpRegionId = _cursor.getString(_cursorIndexOfRegionId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpMapFileName;
            _tmpMapFileName = _cursor.getString(_cursorIndexOfMapFileName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final boolean _tmpIsBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsBuiltIn);
            // Any nonzero stored value counts as built in, matching the 1 or 0 written by the
            // insertion adapter.
            _tmpIsBuiltIn = _tmp != 0;
            _item = new MapRegionEntity(_tmpRegionId,_tmpDisplayName,_tmpMapFileName,_tmpSortOrder,_tmpIsBuiltIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The query object has to stay alive because
          // the Flow may run it again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query is released only when the callable itself is finalized, since until
        // then every emission of the Flow reuses it.
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(final Continuation<? super List<MapRegionEntity>> $completion) {
    final String _sql = "SELECT * FROM map_regions ORDER BY sortOrder ASC, displayName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine abort the query while it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapRegionEntity>>() {
      @Override
      @NonNull
      public List<MapRegionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRegionId = CursorUtil.getColumnIndexOrThrow(_cursor, "regionId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfMapFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "mapFileName");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfIsBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuiltIn");
          final List<MapRegionEntity> _result = new ArrayList<MapRegionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MapRegionEntity _item;
            final String _tmpRegionId;
            _tmpRegionId = _cursor.getString(_cursorIndexOfRegionId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpMapFileName;
            _tmpMapFileName = _cursor.getString(_cursorIndexOfMapFileName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final boolean _tmpIsBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsBuiltIn);
            _tmpIsBuiltIn = _tmp != 0;
            _item = new MapRegionEntity(_tmpRegionId,_tmpDisplayName,_tmpMapFileName,_tmpSortOrder,_tmpIsBuiltIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // getAll runs its query only once, so the query object is released as soon as the cursor
          // closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String regionId,
      final Continuation<? super MapRegionEntity> $completion) {
    final String _sql = "SELECT * FROM map_regions WHERE regionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the single placeholder, which the 1 passed to acquire above reserved.
    _statement.bindString(_argIndex, regionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MapRegionEntity>() {
      @Override
      @Nullable
      public MapRegionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRegionId = CursorUtil.getColumnIndexOrThrow(_cursor, "regionId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfMapFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "mapFileName");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfIsBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "isBuiltIn");
          final MapRegionEntity _result;
          // Only the first row is read. When no region has the id, the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpRegionId;
            _tmpRegionId = _cursor.getString(_cursorIndexOfRegionId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpMapFileName;
            _tmpMapFileName = _cursor.getString(_cursorIndexOfMapFileName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final boolean _tmpIsBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsBuiltIn);
            _tmpIsBuiltIn = _tmp != 0;
            _result = new MapRegionEntity(_tmpRegionId,_tmpDisplayName,_tmpMapFileName,_tmpSortOrder,_tmpIsBuiltIn);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM map_regions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            // COUNT(*) yields one row holding the total, so column 0 is that total. The else
            // branch returns 0 if no row comes back.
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
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are registered, because every column maps directly to a string or an int.
    return Collections.emptyList();
  }
}
