/*
 * Inserts or replaces questionnaires by id, lists them all, or fetches one. getById returns null
 * when no questionnaire has that id.
 */
package com.pritero.test1.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuestionnaireDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestionnaire(questionnaire: Questionnaire)

    @Query("SELECT * FROM questionnaires")
    suspend fun getAll(): List<Questionnaire>

    @Query("SELECT * FROM questionnaires WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): Questionnaire?
}
