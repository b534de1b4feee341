package com.pritero.test1.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CompletedQuestionnaireDao {
    /**
     * Default conflict strategy aborts, so a second entry for the same client and questionnaire
     * throws.
     */
    @Insert
    suspend fun insert(entry: CompletedQuestionnaire)

    @Query("SELECT questionnaire_id FROM completed_questionnaire WHERE client_code = :clientCode")
    suspend fun getCompletedQuestionnairesForClient(clientCode: String): List<String>

    /**
     * The key allows at most one row; null when none exists.
     */
    @Query("SELECT * FROM completed_questionnaire WHERE client_code = :clientCode AND questionnaire_id = :questionnaireId LIMIT 1")
    suspend fun getStatus(clientCode: String, questionnaireId: String): CompletedQuestionnaire?

    @Query("SELECT * FROM completed_questionnaire WHERE client_code = :clientCode")
    suspend fun getAllForClient(clientCode: String): List<CompletedQuestionnaire>
}
