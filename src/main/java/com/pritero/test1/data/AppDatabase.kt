/*
 * Room database that holds the five entity tables and exposes one DAO per table. It is at version
 * 1 with no exported schema, so changing an entity needs a version bump and a migration.
 */
package com.pritero.test1.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Client::class, Questionnaire::class, Question::class, Answer::class, CompletedQuestionnaire::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun clientDao(): ClientDao
    abstract fun questionnaireDao(): QuestionnaireDao
    abstract fun questionDao(): QuestionDao
    abstract fun answerDao(): AnswerDao
    abstract fun completedQuestionnaireDao(): CompletedQuestionnaireDao
}
