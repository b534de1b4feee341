/*
 * Questions belong to a questionnaire through a foreign key on questionnaireId. That column is
 * indexed for per-questionnaire lookups and the answer subqueries.
 */
package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "questions",
    foreignKeys = [
        ForeignKey(
            entity = Questionnaire::class,
            parentColumns = ["id"],
            childColumns = ["questionnaireId"]
        )
    ],
    indices = [Index("questionnaireId")]
)
/**
 * questionId is the sole primary key, so ids must be unique across all questionnaires.
 */
data class Question(
    @PrimaryKey @ColumnInfo(name = "questionId") val questionId: String,
    @ColumnInfo(name = "questionnaireId") val questionnaireId: String,
    @ColumnInfo(name = "question") val question: String = ""
)
