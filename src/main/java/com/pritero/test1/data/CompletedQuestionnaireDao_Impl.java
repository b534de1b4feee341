/*
 * Stores and reads rows of the completed_questionnaires table, each tying a client code and
 * questionnaire id to a timestamp, a done flag and an optional point sum. The constructor builds
 * one insertion adapter over the shared database, and insert pushes each entry through it inside a
 * transaction. The three reads each bind their arguments into a pooled statement and run it on a
 * background executor via CoroutinesRoom. They map cursor rows back into CompletedQuestionnaire
 * objects or plain ids, then close the cursor and release the statement before returning. Every
 * method is a suspending call whose result arrives through the Continuation.
 */
package com.pritero.test1.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class CompletedQuestionnaireDao_Impl implements CompletedQuestionnaireDao {
  // Database shared by every query and by the insertion adapter; all statements and transactions
  // run against it.
  private final RoomDatabase db;

  // Built once in the constructor and reused for each insert, so the SQL from createQuery is
  // prepared through one object rather than rebuilt per call.
  private final EntityInsertionAdapter<CompletedQuestionnaire> insertionAdapterOfCompletedQuestionnaire;

  public CompletedQuestionnaireDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfCompletedQuestionnaire = new EntityInsertionAdapter<CompletedQuestionnaire>(__db) {
      @Override
      protected String createQuery() {
        // REPLACE makes SQLite delete any row that clashes on a unique or primary key and then
        // insert this one. Saving the same entry again therefore overwrites its timestamp, flag
        // and points instead of failing.
        return "INSERT OR REPLACE INTO `completed_questionnaires` (`clientCode`,`questionnaireId`,`timestamp`,`isDone`,`sumPoints`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CompletedQuestionnaire value) {
        if (value.getClientCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getClientCode());
        }
        if (value.getQuestionnaireId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getQuestionnaireId());
        }
        stmt.bindLong(3, value.getTimestamp());
        // The flag is stored as an integer, 1 for true and 0 for false, which the readers below
        // turn back into a boolean with a nonzero test.
        final int _tmp = value.isDone() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // A null point sum stays NULL in the column rather than becoming 0, so a read can tell an
        // unscored entry from a zero score.
        if (value.getSumPoints() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getSumPoints());
        }
      }
    };
  }

  @Override
  public Object insert(final CompletedQuestionnaire entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back, and the exception then reaches the caller.
        db.beginTransaction();
        try {
          insertionAdapterOfCompletedQuestionnaire.insert(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getStatus(final String clientCode, final String qid,
      final Continuation<? super CompletedQuestionnaire> $completion) {
    // LIMIT 1 with moveToFirst gives at most one entry, and when no row matches the result is
    // null. Binding a null argument makes the equality never true in SQL, so a null code or id
    // always yields null.
    final String _sql = "SELECT * FROM completed_questionnaires WHERE clientCode = ? AND questionnaireId = ? LIMIT 1";
    // The statement comes from a shared pool and must be released once, which the finally block in
    // call does after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (clientCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientCode);
    }
    _argIndex = 2;
    if (qid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, qid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<CompletedQuestionnaire>() {
      @Override
      public CompletedQuestionnaire call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before reading rows.
          // getColumnIndexOrThrow throws if the result lacks a column, instead of reading a wrong
          // one.
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfQuestionnaireId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaireId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsDone = CursorUtil.getColumnIndexOrThrow(_cursor, "isDone");
          final int _cursorIndexOfSumPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "sumPoints");
          final CompletedQuestionnaire _result;
          if(_cursor.moveToFirst()) {
            final String _tmpClientCode;
            if (_cursor.isNull(_cursorIndexOfClientCode)) {
              _tmpClientCode = null;
            } else {
              _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            }
            final String _tmpQuestionnaireId;
            if (_cursor.isNull(_cursorIndexOfQuestionnaireId)) {
              _tmpQuestionnaireId = null;
            } else {
              _tmpQuestionnaireId = _cursor.getString(_cursorIndexOfQuestionnaireId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsDone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDone);
            // Any nonzero value counts as done, so a stored 1 gives true and a stored 0 gives
            // false.
            _tmpIsDone = _tmp != 0;
            final Integer _tmpSumPoints;
            // getInt cannot return null, so without this check a missing sum would not come back
            // as null.
            if (_cursor.isNull(_cursorIndexOfSumPoints)) {
              _tmpSumPoints = null;
            } else {
              _tmpSumPoints = _cursor.getInt(_cursorIndexOfSumPoints);
            }
            _result = new CompletedQuestionnaire(_tmpClientCode,_tmpQuestionnaireId,_tmpTimestamp,_tmpIsDone,_tmpSumPoints);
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
  public Object getAllForClient(final String clientCode,
      final Continuation<? super List<CompletedQuestionnaire>> $completion) {
    // Returns every entry for the client in the order SQLite yields them, since there is no ORDER
    // BY. No match gives an empty list, not null.
    final String _sql = "SELECT * FROM completed_questionnaires WHERE clientCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientCode);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<CompletedQuestionnaire>>() {
      @Override
      public List<CompletedQuestionnaire> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfQuestionnaireId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaireId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsDone = CursorUtil.getColumnIndexOrThrow(_cursor, "isDone");
          final int _cursorIndexOfSumPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "sumPoints");
          // The list is sized from the row count up front, so three matching rows allocate room
          // for three entries.
          final List<CompletedQuestionnaire> _result = new ArrayList<CompletedQuestionnaire>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CompletedQuestionnaire _item;
            final String _tmpClientCode;
            if (_cursor.isNull(_cursorIndexOfClientCode)) {
              _tmpClientCode = null;
            } else {
              _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            }
            final String _tmpQuestionnaireId;
            if (_cursor.isNull(_cursorIndexOfQuestionnaireId)) {
              _tmpQuestionnaireId = null;
            } else {
              _tmpQuestionnaireId = _cursor.getString(_cursorIndexOfQuestionnaireId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsDone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDone);
            _tmpIsDone = _tmp != 0;
            final Integer _tmpSumPoints;
            if (_cursor.isNull(_cursorIndexOfSumPoints)) {
              _tmpSumPoints = null;
            } else {
              _tmpSumPoints = _cursor.getInt(_cursorIndexOfSumPoints);
            }
            _item = new CompletedQuestionnaire(_tmpClientCode,_tmpQuestionnaireId,_tmpTimestamp,_tmpIsDone,_tmpSumPoints);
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

  @Override
  public Object getCompletedQuestionnairesForClient(final String clientCode,
      final Continuation<? super List<String>> $completion) {
    // Only the id column is selected, so the loop reads position 0 directly instead of looking up
    // a name.
    final String _sql = "SELECT questionnaireId FROM completed_questionnaires WHERE clientCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientCode);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // A NULL id is kept as a null element in the list rather than skipped.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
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

  // Empty because every mapped field is a String, long, boolean or Integer that the cursor and
  // statement handle directly, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
