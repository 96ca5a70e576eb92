package de.obvatec.feuerwehr.hydranten.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile HydrantDao _hydrantDao;

  private volatile HydrantDatasetDao _hydrantDatasetDao;

  private volatile MapRegionDao _mapRegionDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `hydrants` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `datasetId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_hydrants_datasetId` ON `hydrants` (`datasetId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `hydrant_datasets` (`datasetId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`datasetId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_regions` (`regionId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mapFileName` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `isBuiltIn` INTEGER NOT NULL, PRIMARY KEY(`regionId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7561049fe3b1fd4f95e343ad8d071384')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `hydrants`");
        db.execSQL("DROP TABLE IF EXISTS `hydrant_datasets`");
        db.execSQL("DROP TABLE IF EXISTS `map_regions`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsHydrants = new HashMap<String, TableInfo.Column>(6);
        _columnsHydrants.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrants.put("datasetId", new TableInfo.Column("datasetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrants.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrants.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrants.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrants.put("lon", new TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHydrants = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHydrants = new HashSet<TableInfo.Index>(1);
        _indicesHydrants.add(new TableInfo.Index("index_hydrants_datasetId", false, Arrays.asList("datasetId"), Arrays.asList("ASC")));
        final TableInfo _infoHydrants = new TableInfo("hydrants", _columnsHydrants, _foreignKeysHydrants, _indicesHydrants);
        final TableInfo _existingHydrants = TableInfo.read(db, "hydrants");
        if (!_infoHydrants.equals(_existingHydrants)) {
          return new RoomOpenHelper.ValidationResult(false, "hydrants(de.obvatec.feuerwehr.hydranten.data.HydrantEntity).\n"
                  + " Expected:\n" + _infoHydrants + "\n"
                  + " Found:\n" + _existingHydrants);
        }
        final HashMap<String, TableInfo.Column> _columnsHydrantDatasets = new HashMap<String, TableInfo.Column>(3);
        _columnsHydrantDatasets.put("datasetId", new TableInfo.Column("datasetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrantDatasets.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHydrantDatasets.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHydrantDatasets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHydrantDatasets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHydrantDatasets = new TableInfo("hydrant_datasets", _columnsHydrantDatasets, _foreignKeysHydrantDatasets, _indicesHydrantDatasets);
        final TableInfo _existingHydrantDatasets = TableInfo.read(db, "hydrant_datasets");
        if (!_infoHydrantDatasets.equals(_existingHydrantDatasets)) {
          return new RoomOpenHelper.ValidationResult(false, "hydrant_datasets(de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity).\n"
                  + " Expected:\n" + _infoHydrantDatasets + "\n"
                  + " Found:\n" + _existingHydrantDatasets);
        }
        final HashMap<String, TableInfo.Column> _columnsMapRegions = new HashMap<String, TableInfo.Column>(5);
        _columnsMapRegions.put("regionId", new TableInfo.Column("regionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapRegions.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapRegions.put("mapFileName", new TableInfo.Column("mapFileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapRegions.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapRegions.put("isBuiltIn", new TableInfo.Column("isBuiltIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapRegions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapRegions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMapRegions = new TableInfo("map_regions", _columnsMapRegions, _foreignKeysMapRegions, _indicesMapRegions);
        final TableInfo _existingMapRegions = TableInfo.read(db, "map_regions");
        if (!_infoMapRegions.equals(_existingMapRegions)) {
          return new RoomOpenHelper.ValidationResult(false, "map_regions(de.obvatec.feuerwehr.hydranten.data.MapRegionEntity).\n"
                  + " Expected:\n" + _infoMapRegions + "\n"
                  + " Found:\n" + _existingMapRegions);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7561049fe3b1fd4f95e343ad8d071384", "2c3bceccdcfb8a9f95e910014e994dbe");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "hydrants","hydrant_datasets","map_regions");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `hydrants`");
      _db.execSQL("DELETE FROM `hydrant_datasets`");
      _db.execSQL("DELETE FROM `map_regions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(HydrantDao.class, HydrantDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HydrantDatasetDao.class, HydrantDatasetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MapRegionDao.class, MapRegionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public HydrantDao hydrantDao() {
    if (_hydrantDao != null) {
      return _hydrantDao;
    } else {
      synchronized(this) {
        if(_hydrantDao == null) {
          _hydrantDao = new HydrantDao_Impl(this);
        }
        return _hydrantDao;
      }
    }
  }

  @Override
  public HydrantDatasetDao hydrantDatasetDao() {
    if (_hydrantDatasetDao != null) {
      return _hydrantDatasetDao;
    } else {
      synchronized(this) {
        if(_hydrantDatasetDao == null) {
          _hydrantDatasetDao = new HydrantDatasetDao_Impl(this);
        }
        return _hydrantDatasetDao;
      }
    }
  }

  @Override
  public MapRegionDao mapRegionDao() {
    if (_mapRegionDao != null) {
      return _mapRegionDao;
    } else {
      synchronized(this) {
        if(_mapRegionDao == null) {
          _mapRegionDao = new MapRegionDao_Impl(this);
        }
        return _mapRegionDao;
      }
    }
  }
}
