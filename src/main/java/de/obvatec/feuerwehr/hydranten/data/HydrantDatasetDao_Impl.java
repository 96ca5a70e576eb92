package de.obvatec.feuerwehr.hydranten.data;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class HydrantDatasetDao_Impl implements HydrantDatasetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HydrantDatasetEntity> __insertionAdapterOfHydrantDatasetEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public HydrantDatasetDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHydrantDatasetEntity = new EntityInsertionAdapter<HydrantDatasetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `hydrant_datasets` (`datasetId`,`displayName`,`createdAtEpochMs`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HydrantDatasetEntity entity) {
        if (entity.getDatasetId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDatasetId());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDisplayName());
        }
        statement.bindLong(3, entity.getCreatedAtEpochMs());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "delete from hydrant_datasets where datasetId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final HydrantDatasetEntity entity,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfHydrantDatasetEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final String datasetId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        if (datasetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, datasetId);
        }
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
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<HydrantDatasetEntity>> observeAll() {
    final String _sql = "select * from hydrant_datasets order by createdAtEpochMs desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"hydrant_datasets"}, new Callable<List<HydrantDatasetEntity>>() {
      @Override
      @NonNull
      public List<HydrantDatasetEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatasetId = CursorUtil.getColumnIndexOrThrow(_cursor, "datasetId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfCreatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMs");
          final List<HydrantDatasetEntity> _result = new ArrayList<HydrantDatasetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HydrantDatasetEntity _item;
            final String _tmpDatasetId;
            if (_cursor.isNull(_cursorIndexOfDatasetId)) {
              _tmpDatasetId = null;
            } else {
              _tmpDatasetId = _cursor.getString(_cursorIndexOfDatasetId);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final long _tmpCreatedAtEpochMs;
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs);
            _item = new HydrantDatasetEntity(_tmpDatasetId,_tmpDisplayName,_tmpCreatedAtEpochMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(final Continuation<? super List<HydrantDatasetEntity>> $completion) {
    final String _sql = "select * from hydrant_datasets order by createdAtEpochMs desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HydrantDatasetEntity>>() {
      @Override
      @NonNull
      public List<HydrantDatasetEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatasetId = CursorUtil.getColumnIndexOrThrow(_cursor, "datasetId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfCreatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMs");
          final List<HydrantDatasetEntity> _result = new ArrayList<HydrantDatasetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HydrantDatasetEntity _item;
            final String _tmpDatasetId;
            if (_cursor.isNull(_cursorIndexOfDatasetId)) {
              _tmpDatasetId = null;
            } else {
              _tmpDatasetId = _cursor.getString(_cursorIndexOfDatasetId);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final long _tmpCreatedAtEpochMs;
            _tmpCreatedAtEpochMs = _cursor.getLong(_cursorIndexOfCreatedAtEpochMs);
            _item = new HydrantDatasetEntity(_tmpDatasetId,_tmpDisplayName,_tmpCreatedAtEpochMs);
            _result.add(_item);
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
    return Collections.emptyList();
  }
}
