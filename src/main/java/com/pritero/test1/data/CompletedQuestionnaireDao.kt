package com.pritero.test1.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CompletedQuestionnaireDao {
    /**
     * A second entry for the same client and questionnaire replaces the first, so saving an edited
     * questionnaire again updates its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CompletedQuestionnaire)

    @Query("SELECT questionnaireId FROM completed_questionnaires WHERE clientCode = :clientCode")
    suspend fun getCompletedQuestionnairesForClient(clientCode: String): List<String>

    /**
     * The key allows at most one row; null when none exists.
     */
    @Query("SELECT * FROM completed_questionnaires WHERE clientCode = :clientCode AND questionnaireId = :questionnaireId LIMIT 1")
    suspend fun getStatus(clientCode: String, questionnaireId: String): CompletedQuestionnaire?

    @Query("SELECT * FROM completed_questionnaires WHERE clientCode = :clientCode")
    suspend fun getAllForClient(clientCode: String): List<CompletedQuestionnaire>
}
