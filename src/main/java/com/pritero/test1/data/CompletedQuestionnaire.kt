/*
 * Records, for each client and questionnaire, whether it is done and its optional point total. The
 * composite key keeps one row per pair.
 */
package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "completed_questionnaires",
    primaryKeys = ["clientCode", "questionnaireId"]
)
/**
 * The timestamp default is taken when the object is built, not when the row is written.
 */
data class CompletedQuestionnaire(
    @ColumnInfo(name = "clientCode") val clientCode: String,
    @ColumnInfo(name = "questionnaireId") val questionnaireId: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "isDone") val isDone: Boolean,
    @ColumnInfo(name = "sumPoints") val sumPoints: Int? = null
)
