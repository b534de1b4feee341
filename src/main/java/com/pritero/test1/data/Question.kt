package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The parent questionnaire must be inserted first; the index serves the foreign key and
 * per-questionnaire lookups.
 */
@Entity(
    tableName = "question",
    foreignKeys = [
        ForeignKey(
            entity = Questionnaire::class,
            parentColumns = ["questionnaire_id"],
            childColumns = ["questionnaire_id"]
        )
    ],
    indices = [Index("questionnaire_id")]
)
data class Question(
    @PrimaryKey @ColumnInfo(name = "question_id") val questionId: String,
    @ColumnInfo(name = "questionnaire_id") val questionnaireId: String,
    @ColumnInfo(name = "question") val question: String = ""
)
