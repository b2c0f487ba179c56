/*
 * Stores, deletes and looks up Anchor rows in a Room database; each row links a concept number to
 * a book name and an anchor string. The constructor builds three reusable statement holders on the
 * same database. insert, delete and deleteAnchorsForBook each run their statement inside a
 * beginTransaction/setTransactionSuccessful/endTransaction block, so the write commits or rolls
 * back as one unit. getOne builds a fresh query on each call and maps the first matching row into
 * a new Anchor. Each of these four methods first asserts that no suspending transaction is open on
 * the calling thread.
 */
package com.velnobex.kpdbio.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velnobex.kpdbio.models.Anchor;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnchorDao_Impl implements AnchorDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Anchor> __insertionAdapterOfAnchor;

  private final EntityDeletionOrUpdateAdapter<Anchor> __deletionAdapterOfAnchor;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAnchorsForBook;

  public AnchorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnchor = new EntityInsertionAdapter<Anchor>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is bound as NULL, so SQLite assigns the key. INSERT OR REPLACE replaces the
        // row whose id is already there.
        return "INSERT OR REPLACE INTO `Anchor` (`id`,`concept`,`book`,`anchor`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Anchor value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getConcept());
        if (value.getBook() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBook());
        }
        if (value.getAnchor() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAnchor());
        }
      }
    };
    // Rows are matched only by id, so the other fields of the Anchor passed in play no part in the
    // delete.
    this.__deletionAdapterOfAnchor = new EntityDeletionOrUpdateAdapter<Anchor>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Anchor` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Anchor value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // One compiled statement is shared across calls; acquire and release in deleteAnchorsForBook
    // hand it out and take it back.
    this.__preparedStmtOfDeleteAnchorsForBook = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM anchor where book = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Anchor anchor) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnchor.insert(anchor);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Anchor... anchors) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per element, each bound by its id; an empty array deletes nothing,
      // but the transaction still commits.
      __deletionAdapterOfAnchor.handleMultiple(anchors);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAnchorsForBook(final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAnchorsForBook.acquire();
    int _argIndex = 1;
    // A null name binds NULL, and in SQL `book = NULL` is never true, so a null argument deletes
    // no rows.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction in the finally block, so the shared statement goes back
      // to its holder even when the delete throws.
      __preparedStmtOfDeleteAnchorsForBook.release(_stmt);
    }
  }

  @Override
  public Anchor getOne(final int concept) {
    // With no ORDER BY, when several rows share a concept the query does not fix which one comes
    // back.
    final String _sql = "SELECT * FROM anchor where concept = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, concept);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConcept = CursorUtil.getColumnIndexOrThrow(_cursor, "concept");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final Anchor _result;
      // moveToFirst is false when no row matches, and the method then returns null, which callers
      // must handle.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpConcept;
        _tmpConcept = _cursor.getInt(_cursorIndexOfConcept);
        final String _tmpBook;
        // The book and anchor columns may hold NULL, which maps to a Java null rather than an
        // empty string.
        if (_cursor.isNull(_cursorIndexOfBook)) {
          _tmpBook = null;
        } else {
          _tmpBook = _cursor.getString(_cursorIndexOfBook);
        }
        final String _tmpAnchor;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmpAnchor = null;
        } else {
          _tmpAnchor = _cursor.getString(_cursorIndexOfAnchor);
        }
        _result = new Anchor(_tmpId,_tmpConcept,_tmpBook,_tmpAnchor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because every Anchor field is an int or a String, which Room maps without a
  // converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
