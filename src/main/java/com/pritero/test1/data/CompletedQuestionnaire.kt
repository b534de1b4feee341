package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * No foreign keys here, so rows can name clients or questionnaires not stored.
 */
@Entity(
    tableName = "completed_questionnaire",
    primaryKeys = ["client_code", "questionnaire_id"]
)
data class CompletedQuestionnaire(
    @ColumnInfo(name = "client_code") val clientCode: String,
    @ColumnInfo(name = "questionnaire_id") val questionnaireId: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "is_done") val isDone: Boolean,
    @ColumnInfo(name = "sum_points") val sumPoints: Int? = null
)
