package com.pritero.test1.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuestionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestion(question: Question)

    /**
     * questionId alone is the key, so an existing id is overwritten, even under another
     * questionnaire.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestions(questions: List<Question>)

    @Query("SELECT * FROM questions WHERE questionnaireId = :questionnaireId")
    suspend fun getQuestionsForQuestionnaire(questionnaireId: String): List<Question>

    /**
     * Returns null when no such question exists.
     */
    @Query("SELECT * FROM questions WHERE questionId = :id LIMIT 1")
    suspend fun getById(id: String): Question?
}
