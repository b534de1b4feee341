/*
 * Builds the SQLite schema for five tables from the TABLES array and hands out one lazily created
 * DAO per table. createOpenHelper wires a version-1 RoomOpenHelper delegate whose create, drop and
 * validate steps all walk TABLES. Validation compares each table's column names with the COLUMNS
 * entry at the same index, so the two arrays must stay in the same order and length. The
 * invalidation tracker and clearAllTables take their table names from TABLES as well. Each DAO
 * getter uses double-checked locking on a volatile field, so each DAO is built at most once per
 * database instance.
 */
package com.pritero.test1.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for version 1: Room.databaseBuilder finds this class by the name AppDatabase_Impl. The tables and
 * columns are the ones the DAO implementations and DatabaseUploader query.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are created and passed to RoomOpenHelper as
  // both the expected and the legacy hash, so a database that stores a different value fails
  // Room's identity check when it is opened.
  private static final String IDENTITY_HASH = "6f0c1a3e9b2d47c58e1f20a4d3b6c791";

  /** Table name, then its CREATE statement and its index statements. */
  private static final String[][] TABLES = {
    {"clients", "CREATE TABLE IF NOT EXISTS `clients` (`clientCode` TEXT NOT NULL, PRIMARY KEY(`clientCode`))"},
    {"questionnaires", "CREATE TABLE IF NOT EXISTS `questionnaires` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))"},
    {"questions", "CREATE TABLE IF NOT EXISTS `questions` (`questionId` TEXT NOT NULL, `questionnaireId` TEXT NOT NULL, `question` TEXT NOT NULL, PRIMARY KEY(`questionId`))",
        "CREATE INDEX IF NOT EXISTS `index_questions_questionnaireId` ON `questions` (`questionnaireId`)"},
    {"answers", "CREATE TABLE IF NOT EXISTS `answers` (`clientCode` TEXT NOT NULL, `questionId` TEXT NOT NULL, `answerValue` TEXT NOT NULL, PRIMARY KEY(`clientCode`, `questionId`))",
        "CREATE INDEX IF NOT EXISTS `index_answers_questionId` ON `answers` (`questionId`)"},
    {"completed_questionnaires", "CREATE TABLE IF NOT EXISTS `completed_questionnaires` (`clientCode` TEXT NOT NULL, `questionnaireId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isDone` INTEGER NOT NULL, `sumPoints` INTEGER, PRIMARY KEY(`clientCode`, `questionnaireId`))"}
  };

  // Entry i lists the columns of TABLES[i]. onValidateSchema compares them as sets, so their order
  // does not matter, but a missing or extra column fails.
  private static final String[][] COLUMNS = {
    {"clientCode"}, {"id"}, {"questionId", "questionnaireId", "question"}, {"clientCode", "questionId", "answerValue"},
    {"clientCode", "questionnaireId", "timestamp", "isDone", "sumPoints"}
  };

  // Each DAO field stays null until its getter first runs.
  private volatile ClientDao _clientDao;

  private volatile QuestionnaireDao _questionnaireDao;

  private volatile QuestionDao _questionDao;

  private volatile AnswerDao _answerDao;

  private volatile CompletedQuestionnaireDao _completedQuestionnaireDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 passed to Delegate is the schema version; there are no migrations or auto-migrations
    // to reach any other version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Index 0 is the table name, so execution starts at 1; each CREATE TABLE runs before the
        // index statements that follow it.
        for (String[] table : TABLES) {
          for (int i = 1; i < table.length; i++) {
            db.execSQL(table[i]);
          }
        }
        // The master table and its identity row are created after the app tables, inside the same
        // creation pass.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        for (String[] table : TABLES) {
          // Only tables are dropped by name; SQLite drops their indexes along with them.
          db.execSQL("DROP TABLE IF EXISTS `" + table[0] + "`");
        }
        // Callbacks hear of the destructive migration only after every table is gone.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The open database is stored before the invalidation tracker is set up and before
        // callbacks run, so both can use it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // A database file written elsewhere (the downloaded one) has no room_master_table; it is accepted when every
      // table has the expected columns.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Returns at the first mismatch, naming the table and the columns it actually has; for
        // example, a clients table that also had a name column would fail with "clients has the
        // columns [clientCode, name]". A missing table reads as having no columns and fails too.
        for (int i = 0; i < TABLES.length; i++) {
          final Set<String> _found = TableInfo.read(db, TABLES[i][0]).columns.keySet();
          if (!_found.equals(new HashSet<String>(Arrays.asList(COLUMNS[i])))) {
            return new RoomOpenHelper.ValidationResult(false, TABLES[i][0] + " has the columns " + _found);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name and the helper factory both come from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only table names are tracked, with no view mappings or shadow tables, which is why both maps
    // are empty.
    final String[] _tableNames = new String[TABLES.length];
    for (int i = 0; i < TABLES.length; i++) {
      _tableNames[i] = TABLES[i][0];
    }
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), _tableNames);
  }

  @Override
  public void clearAllTables() {
    // Must not run on the main thread. All rows of every table are deleted inside one transaction,
    // so if a delete throws, endTransaction runs without a success mark and the earlier deletes
    // are rolled back.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      for (String[] table : TABLES) {
        _db.execSQL("DELETE FROM `" + table[0] + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO class is mapped to the converter list its implementation reports.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ClientDao.class, ClientDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuestionnaireDao.class, QuestionnaireDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuestionDao.class, QuestionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AnswerDao.class, AnswerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CompletedQuestionnaireDao.class, CompletedQuestionnaireDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs, so this set is empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist for this version-1 schema.
    return new ArrayList<Migration>();
  }

  @Override
  public ClientDao clientDao() {
    // The first null check avoids taking the lock once the DAO exists; the second check, inside
    // the lock, stops two threads from both creating one. The four getters below follow the same
    // pattern.
    if (_clientDao == null) {
      synchronized (this) {
        if (_clientDao == null) {
          _clientDao = new ClientDao_Impl(this);
        }
      }
    }
    return _clientDao;
  }

  @Override
  public QuestionnaireDao questionnaireDao() {
    if (_questionnaireDao == null) {
      synchronized (this) {
        if (_questionnaireDao == null) {
          _questionnaireDao = new QuestionnaireDao_Impl(this);
        }
      }
    }
    return _questionnaireDao;
  }

  @Override
  public QuestionDao questionDao() {
    if (_questionDao == null) {
      synchronized (this) {
        if (_questionDao == null) {
          _questionDao = new QuestionDao_Impl(this);
        }
      }
    }
    return _questionDao;
  }

  @Override
  public AnswerDao answerDao() {
    if (_answerDao == null) {
      synchronized (this) {
        if (_answerDao == null) {
          _answerDao = new AnswerDao_Impl(this);
        }
      }
    }
    return _answerDao;
  }

  @Override
  public CompletedQuestionnaireDao completedQuestionnaireDao() {
    if (_completedQuestionnaireDao == null) {
      synchronized (this) {
        if (_completedQuestionnaireDao == null) {
          _completedQuestionnaireDao = new CompletedQuestionnaireDao_Impl(this);
        }
      }
    }
    return _completedQuestionnaireDao;
  }
}
