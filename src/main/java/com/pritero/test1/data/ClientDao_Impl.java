/*
 * Runs each clients-table operation as a suspending Room call: CoroutinesRoom.execute suspends the
 * caller while the Callable runs. Writes are flagged as transactional and wrapped in begin,
 * setTransactionSuccessful and end, so a statement that throws is rolled back. Inserts and deletes
 * go through adapters that the constructor builds once and that bind clientCode to the single
 * placeholder. Reads acquire a pooled RoomSQLiteQuery, read the cursor, and then close the cursor
 * and release the query in finally, even when reading throws. A lookup with no match returns null,
 * the list read returns an empty list and the count returns 0.
 */
package com.pritero.test1.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the clients table, which has the single column clientCode.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ClientDao_Impl implements ClientDao {
  // The database that every call below runs against and opens its transactions on.
  private final RoomDatabase db;

  // Compiled once here and reused for every insertClient call.
  private final EntityInsertionAdapter<Client> insertionAdapterOfClient;

  private final EntityDeletionOrUpdateAdapter<Client> deletionAdapterOfClient;

  public ClientDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfClient = new EntityInsertionAdapter<Client>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE: saving a known client again keeps a single row.
        return "INSERT OR REPLACE INTO `clients` (`clientCode`) VALUES (?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Client value) {
        // A null code binds SQL NULL, which the NOT NULL clientCode column rejects, so that insert
        // throws and its transaction rolls back.
        if (value.getClientCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getClientCode());
        }
      }
    };
    this.deletionAdapterOfClient = new EntityDeletionOrUpdateAdapter<Client>(__db) {
      @Override
      protected String createQuery() {
        // Deletes only by key; deleting a code that is not stored changes no rows and does not
        // throw.
        return "DELETE FROM `clients` WHERE `clientCode` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Client value) {
        if (value.getClientCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getClientCode());
        }
      }
    };
  }

  @Override
  public Object insertClient(final Client client, final Continuation<? super Unit> $completion) {
    // true marks the work as transactional for Room's coroutine dispatch, which matches the
    // explicit transaction opened inside.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // endTransaction in finally commits only if setTransactionSuccessful was reached, so an
        // insert that throws leaves the table unchanged.
        db.beginTransaction();
        try {
          insertionAdapterOfClient.insert(client);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteClient(final Client client, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle runs the DELETE bound with this client's code.
          deletionAdapterOfClient.handle(client);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getClientByCode(final String code, final Continuation<? super Client> $completion) {
    final String _sql = "SELECT * FROM clients WHERE clientCode = ? LIMIT 1";
    // The second argument is the number of placeholders, here one; the pooled statement is
    // released in the finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (code == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, code);
    }
    // The signal ties the read to coroutine cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Client>() {
      @Override
      public Client call() throws Exception {
        // false means the cursor is read directly rather than copied first.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Looking the column up by name makes the read throw if the table has no clientCode
          // column.
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          // LIMIT 1 leaves at most one row, and a missing row gives null rather than an exception.
          if (_cursor.moveToFirst()) {
            return new Client(_cursor.getString(_cursorIndexOfClientCode));
          }
          return null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllClients(final Continuation<? super List<Client>> $completion) {
    final String _sql = "SELECT * FROM clients";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<Client>>() {
      @Override
      public List<Client> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          // The list is sized from the cursor's row count to avoid regrowing.
          final List<Client> _result = new ArrayList<Client>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new Client(_cursor.getString(_cursorIndexOfClientCode)));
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
  public Object getClientCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM clients";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // COUNT(*) always yields one row; the 0 branch covers a cursor that has none.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Client has only a text column, so no type converters are needed, and the database's converter
  // map gets an empty list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
