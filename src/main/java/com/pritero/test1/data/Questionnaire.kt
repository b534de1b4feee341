package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per questionnaire id; questions point to it.
 */
@Entity(tableName = "questionnaire")
data class Questionnaire(
    @PrimaryKey @ColumnInfo(name = "questionnaire_id") val id: String
)
