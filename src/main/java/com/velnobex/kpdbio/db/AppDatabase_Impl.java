/*
 * Supplies the Room database implementation for a single anchor table with id, concept, book and
 * anchor columns. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, validates
 * and opens the schema at version 1, and hands it to the configured SQLite open-helper factory.
 * The invalidation tracker watches only the anchor table. clearAllTables empties the table inside
 * a transaction, and anchorDao lazily builds the one DAO instance that all callers share.
 */
package com.velnobex.kpdbio.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The field is volatile so that the unsynchronized first read in anchorDao sees a DAO fully
  // built by another thread.
  private volatile AnchorDao _anchorDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper uses the version 1 and the two hashes to tell whether the file on disk
    // matches this schema. The first hash is the one createAllTables writes into
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `anchor` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `concept` INTEGER NOT NULL, `book` TEXT NOT NULL, `anchor` TEXT NOT NULL)");
        // Row 42 of room_master_table stores the identity hash that later opens compare against.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7367909aa62e01230f50c2ff9613b69')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // This runs on a destructive migration; the registered callbacks are told only after the
        // table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `anchor`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialized and before the callbacks run, so both
        // see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives the name, type, not-null flag and primary-key position. Only id is in
        // the key, at position 1, and no column has a default value.
        final HashMap<String, TableInfo.Column> _columnsAnchor = new HashMap<String, TableInfo.Column>(4);
        _columnsAnchor.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchor.put("concept", new TableInfo.Column("concept", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchor.put("book", new TableInfo.Column("book", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchor.put("anchor", new TableInfo.Column("anchor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnchor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnchor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnchor = new TableInfo("anchor", _columnsAnchor, _foreignKeysAnchor, _indicesAnchor);
        // The actual table is read from the database. Any difference in columns, foreign keys or
        // indices fails validation, and the message carries both descriptions.
        final TableInfo _existingAnchor = TableInfo.read(_db, "anchor");
        if (! _infoAnchor.equals(_existingAnchor)) {
          return new RoomOpenHelper.ValidationResult(false, "anchor(com.velnobex.kpdbio.models.Anchor).\n"
                  + " Expected:\n" + _infoAnchor + "\n"
                  + " Found:\n" + _existingAnchor);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d7367909aa62e01230f50c2ff9613b69", "d9496905beb6a9ab1d95de6f26d5ffa9");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "anchor");
  }

  @Override
  public void clearAllTables() {
    // This must not run on the main thread, because it deletes rows, checkpoints and may vacuum.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `anchor`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction has ended. VACUUM runs only when no outer
      // transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AnchorDao.class, AnchorDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public AnchorDao anchorDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock stops two threads from each building a DAO.
    if (_anchorDao != null) {
      return _anchorDao;
    } else {
      synchronized(this) {
        if(_anchorDao == null) {
          _anchorDao = new AnchorDao_Impl(this);
        }
        return _anchorDao;
      }
    }
  }
}
