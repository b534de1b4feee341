/*
 * Reads, saves and deletes a client's answers. Answer rows hold only a question id, so scoping by
 * questionnaire goes through a subquery on the questions table.
 */
package com.pritero.test1.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AnswerDao {
    @Query("SELECT * FROM answers WHERE clientCode = :clientCode AND questionId IN (SELECT questionId FROM questions WHERE questionnaireId = :questionnaireId)")
    suspend fun getAnswersForClientAndQuestionnaire(clientCode: String, questionnaireId: String): List<Answer>

    @Query("SELECT * FROM answers WHERE clientCode = :clientCode")
    suspend fun getAnswersForClient(clientCode: String): List<Answer>

    /**
     * REPLACE on the clientCode and questionId key overwrites an answer saved earlier, so saving a
     * questionnaire again updates its answers instead of adding rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnswers(answers: List<Answer>)

    @Query("DELETE FROM answers WHERE clientCode = :clientCode AND questionId IN (SELECT questionId FROM questions WHERE questionnaireId = :questionnaireId)")
    suspend fun deleteAnswersForClientAndQuestionnaire(clientCode: String, questionnaireId: String)
}
