package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per questionnaire id; questions point to it.
 */
@Entity(tableName = "questionnaires")
data class Questionnaire(
    @PrimaryKey @ColumnInfo(name = "id") val id: String
)
