/*
 * Reads and writes answer rows in a Room database. One insert-or-replace statement saves a list of
 * answers, a shared DELETE removes a client's answers to every question of one questionnaire, and
 * two SELECT queries turn cursor rows into Answer objects. Each method hands its work to
 * CoroutinesRoom.execute with the caller's Continuation, so it runs as a suspending call; the two
 * writes run inside explicit transactions. The delete and the joined read both go through the
 * questions table to link questionId to questionnaireId, so an answer whose question has no row
 * there is neither deleted nor returned by them.
 */
package com.pritero.test1.data;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnswerDao_Impl implements AnswerDao {
  // Database that every query, statement and transaction in this class runs against.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert; it binds an Answer's three strings
  // in the column order of its query.
  private final EntityInsertionAdapter<Answer> __insertionAdapterOfAnswer;

  // One compiled DELETE shared across calls; each call must acquire it and release it in a finally
  // block so the next caller can take it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAnswersForClientAndQuestionnaire;

  public AnswerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnswer = new EntityInsertionAdapter<Answer>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that clashes with an existing unique key in answers overwrites
        // the old row instead of aborting the batch.
        return "INSERT OR REPLACE INTO `answers` (`clientCode`,`questionId`,`answerValue`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Answer entity) {
        // A null field goes through bindNull; indices 1 to 3 must stay in step with the column
        // list in createQuery.
        if (entity.getClientCode() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getClientCode());
        }
        if (entity.getQuestionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getQuestionId());
        }
        if (entity.getAnswerValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAnswerValue());
        }
      }
    };
    this.__preparedStmtOfDeleteAnswersForClientAndQuestionnaire = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery limits deletion to questions of one questionnaire, e.g. client "C1" with
        // questionnaire "Q7" removes C1's answers to Q7's questions and keeps C1's answers to any
        // other questionnaire.
        final String _query = "\n"
                + "        DELETE FROM answers \n"
                + "        WHERE clientCode = ? \n"
                + "        AND questionId IN (\n"
                + "            SELECT questionId FROM questions WHERE questionnaireId = ?\n"
                + "        )\n"
                + "    ";
        return _query;
      }
    };
  }

  @Override
  public Object insertAnswers(final List<Answer> answers,
      final Continuation<? super Unit> continuation) {
    // The whole list is written in one transaction: if any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back every row of the batch.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAnswer.insert(answers);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAnswersForClientAndQuestionnaire(final String clientCode,
      final String questionnaireId, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The arguments are bound before the transaction begins; the outer finally releases the
        // shared statement even when the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAnswersForClientAndQuestionnaire.acquire();
        int _argIndex = 1;
        // A null code binds SQL NULL, and "clientCode = NULL" is never true in SQL, so a null
        // argument deletes nothing.
        if (clientCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientCode);
        }
        _argIndex = 2;
        if (questionnaireId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, questionnaireId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAnswersForClientAndQuestionnaire.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getAnswersForClientAndQuestionnaire(final String clientCode,
      final String questionnaireId, final Continuation<? super List<Answer>> continuation) {
    // The inner join drops any answer whose questionId has no matching row in questions; selecting
    // only a.* keeps the column names unambiguous.
    final String _sql = "\n"
            + "        SELECT a.* FROM answers a\n"
            + "        INNER JOIN questions q ON a.questionId = q.questionId\n"
            + "        WHERE a.clientCode = ? AND q.questionnaireId = ?\n"
            + "    ";
    // The pooled query is acquired and bound on the calling thread, once per call, because the
    // finally block below releases it after the single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (clientCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientCode);
    }
    _argIndex = 2;
    if (questionnaireId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, questionnaireId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened for this read; the cancellation signal is handed to
    // CoroutinesRoom.execute together with the Callable.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Answer>>() {
      @Override
      @NonNull
      public List<Answer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Looking up the indices once by name fails fast if a column is missing and avoids a
          // lookup per row.
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
          final int _cursorIndexOfAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "answerValue");
          // Capacity comes from the row count; when no row matches, the result is an empty list,
          // never null.
          final List<Answer> _result = new ArrayList<Answer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpClientCode;
            if (_cursor.isNull(_cursorIndexOfClientCode)) {
              _tmpClientCode = null;
            } else {
              _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            }
            final String _tmpQuestionId;
            if (_cursor.isNull(_cursorIndexOfQuestionId)) {
              _tmpQuestionId = null;
            } else {
              _tmpQuestionId = _cursor.getString(_cursorIndexOfQuestionId);
            }
            final String _tmpAnswerValue;
            if (_cursor.isNull(_cursorIndexOfAnswerValue)) {
              _tmpAnswerValue = null;
            } else {
              _tmpAnswerValue = _cursor.getString(_cursorIndexOfAnswerValue);
            }
            _result.add(new Answer(_tmpClientCode,_tmpQuestionId,_tmpAnswerValue));
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally also covers a failure while
          // mapping rows.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAnswersForClient(final String clientCode,
      final Continuation<? super List<Answer>> continuation) {
    // Unlike the joined query, this one returns every answer the client has, including answers
    // whose question has no row in questions.
    final String _sql = "SELECT * FROM answers WHERE clientCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientCode);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Answer>>() {
      @Override
      @NonNull
      public List<Answer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each row keeps a SQL NULL column as a null field on the Answer instead of converting
          // it to an empty string.
          final int _cursorIndexOfClientCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clientCode");
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
          final int _cursorIndexOfAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "answerValue");
          final List<Answer> _result = new ArrayList<Answer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpClientCode;
            if (_cursor.isNull(_cursorIndexOfClientCode)) {
              _tmpClientCode = null;
            } else {
              _tmpClientCode = _cursor.getString(_cursorIndexOfClientCode);
            }
            final String _tmpQuestionId;
            if (_cursor.isNull(_cursorIndexOfQuestionId)) {
              _tmpQuestionId = null;
            } else {
              _tmpQuestionId = _cursor.getString(_cursorIndexOfQuestionId);
            }
            final String _tmpAnswerValue;
            if (_cursor.isNull(_cursorIndexOfAnswerValue)) {
              _tmpAnswerValue = null;
            } else {
              _tmpAnswerValue = _cursor.getString(_cursorIndexOfAnswerValue);
            }
            _result.add(new Answer(_tmpClientCode,_tmpQuestionId,_tmpAnswerValue));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Room asks this list for the type converters the DAO needs; it is empty because every column
  // read or written here is a plain string.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
