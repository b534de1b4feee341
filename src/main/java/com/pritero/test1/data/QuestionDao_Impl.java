/*
 * Saves and reads questions, each row holding a question id, the questionnaire id it belongs to
 * and the question text. One insertion adapter built in the constructor serves both the single and
 * the list insert, and each insert is wrapped in a transaction run through CoroutinesRoom. The two
 * reads bind their argument into a pooled statement and map cursor rows into Question objects on a
 * background executor. They close the cursor and release the statement in a finally block. All
 * public methods suspend and hand their result back through the Continuation.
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
public final class QuestionDao_Impl implements QuestionDao {
  private final RoomDatabase db;

  // Shared by insertQuestions and insertQuestion, so both write with the same SQL and binding.
  private final EntityInsertionAdapter<Question> insertionAdapterOfQuestion;

  public QuestionDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfQuestion = new EntityInsertionAdapter<Question>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE overwrites the existing row when a new one clashes on a unique or primary key.
        // Re-inserting a question with changed text therefore stores the new text, and no error is
        // raised.
        return "INSERT OR REPLACE INTO `questions` (`questionId`,`questionnaireId`,`question`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Question value) {
        if (value.getQuestionId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getQuestionId());
        }
        if (value.getQuestionnaireId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getQuestionnaireId());
        }
        if (value.getQuestion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getQuestion());
        }
      }
    };
  }

  @Override
  public Object insertQuestions(final List<Question> questions,
      final Continuation<? super Unit> $completion) {
    // All rows of the list go in one transaction, so if one insert throws, endTransaction runs
    // without the success mark and none of the list is kept. An empty list commits with no rows
    // written.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The adapter binds and executes the statement once per element, in list order, so if
          // two elements clash on a key the later one wins.
          insertionAdapterOfQuestion.insert(questions);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertQuestion(final Question question, final Continuation<? super Unit> $completion) {
    // Same write path as insertQuestions for a single question, with true routing it through the
    // transaction executor.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfQuestion.insert(question);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super Question> $completion) {
    // Returns the first matching question, or null when none matches. A null id binds as NULL,
    // which never equals a column value in SQL, so it also yields null.
    final String _sql = "SELECT * FROM questions WHERE questionId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Question>() {
      @Override
      public Question call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are located by name, so the mapping holds whatever order SELECT * returns them
          // in.
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
          final int _cursorIndexOfQuestionnaireId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaireId");
          final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
          final Question _result;
          if(_cursor.moveToFirst()) {
            final String _tmpQuestionId;
            if (_cursor.isNull(_cursorIndexOfQuestionId)) {
              _tmpQuestionId = null;
            } else {
              _tmpQuestionId = _cursor.getString(_cursorIndexOfQuestionId);
            }
            final String _tmpQuestionnaireId;
            if (_cursor.isNull(_cursorIndexOfQuestionnaireId)) {
              _tmpQuestionnaireId = null;
            } else {
              _tmpQuestionnaireId = _cursor.getString(_cursorIndexOfQuestionnaireId);
            }
            final String _tmpQuestion;
            if (_cursor.isNull(_cursorIndexOfQuestion)) {
              _tmpQuestion = null;
            } else {
              _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            }
            _result = new Question(_tmpQuestionId,_tmpQuestionnaireId,_tmpQuestion);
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
  public Object getQuestionsForQuestionnaire(final String questionnaireId,
      final Continuation<? super List<Question>> $completion) {
    // There is no ORDER BY, so questions come back in whatever order SQLite returns them. A
    // questionnaire with no questions gives an empty list.
    final String _sql = "SELECT * FROM questions WHERE questionnaireId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (questionnaireId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, questionnaireId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
          final int _cursorIndexOfQuestionnaireId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaireId");
          final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
          // Presized from the row count so adding each mapped row does not grow the list.
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Question _item;
            final String _tmpQuestionId;
            if (_cursor.isNull(_cursorIndexOfQuestionId)) {
              _tmpQuestionId = null;
            } else {
              _tmpQuestionId = _cursor.getString(_cursorIndexOfQuestionId);
            }
            final String _tmpQuestionnaireId;
            if (_cursor.isNull(_cursorIndexOfQuestionnaireId)) {
              _tmpQuestionnaireId = null;
            } else {
              _tmpQuestionnaireId = _cursor.getString(_cursorIndexOfQuestionnaireId);
            }
            final String _tmpQuestion;
            if (_cursor.isNull(_cursorIndexOfQuestion)) {
              _tmpQuestion = null;
            } else {
              _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            }
            _item = new Question(_tmpQuestionId,_tmpQuestionnaireId,_tmpQuestion);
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

  // Every Question field is a String, which needs no type converter, hence the empty list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
