/*
 * Saves and reads questionnaires, whose rows hold only an id. The constructor prepares one
 * insertion adapter on the shared database, and insertQuestionnaire runs it in a transaction.
 * getById and getAll bind into a pooled statement, map each row to a Questionnaire, and release
 * the statement after closing the cursor. Each method suspends and delivers its result through the
 * Continuation.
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
public final class QuestionnaireDao_Impl implements QuestionnaireDao {
  private final RoomDatabase db;

  // Reused for every insert, so the statement text is built once per DAO.
  private final EntityInsertionAdapter<Questionnaire> insertionAdapterOfQuestionnaire;

  public QuestionnaireDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfQuestionnaire = new EntityInsertionAdapter<Questionnaire>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE overwrites an existing row on a clash, so inserting an id that is already
        // present replaces it and raises no error.
        return "INSERT OR REPLACE INTO `questionnaires` (`id`) VALUES (?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Questionnaire value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
  }

  @Override
  public Object insertQuestionnaire(final Questionnaire questionnaire,
      final Continuation<? super Unit> $completion) {
    // If the insert throws, the success mark is skipped and endTransaction rolls the row back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfQuestionnaire.insert(questionnaire);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super Questionnaire> $completion) {
    // At most one row is read. No match, or a null id, gives null, since NULL never compares equal
    // in SQL.
    final String _sql = "SELECT * FROM questionnaires WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Questionnaire>() {
      @Override
      public Questionnaire call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Looked up by name and throws if the result has no id column, rather than reading a
          // wrong position.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final Questionnaire _result;
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _result = new Questionnaire(_tmpId);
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
  public Object getAll(final Continuation<? super List<Questionnaire>> $completion) {
    final String _sql = "SELECT * FROM questionnaires";
    // Zero bind arguments, as the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<Questionnaire>>() {
      @Override
      public List<Questionnaire> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // An empty table yields an empty list, never null. Rows come in SQLite's order because
          // there is no ORDER BY.
          final List<Questionnaire> _result = new ArrayList<Questionnaire>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Questionnaire _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _item = new Questionnaire(_tmpId);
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

  // Empty because the only field is a String, which needs no type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
