/*
 * Stores one answer per client and question. The composite key allows only one row for each pair.
 * The declared foreign keys tie each row to a client and a question that already exist.
 */
package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The index on questionId serves that foreign key and the questionnaire subqueries in AnswerDao.
 * clientCode needs no separate index because it leads the primary key.
 */
@Entity(
    tableName = "answers",
    primaryKeys = ["clientCode", "questionId"],
    foreignKeys = [
        ForeignKey(entity = Client::class, parentColumns = ["clientCode"], childColumns = ["clientCode"]),
        ForeignKey(entity = Question::class, parentColumns = ["questionId"], childColumns = ["questionId"])
    ],
    indices = [Index("questionId")]
)
data class Answer(
    @ColumnInfo(name = "clientCode") val clientCode: String,
    @ColumnInfo(name = "questionId") val questionId: String,

    // store what the user picked as a string
    @ColumnInfo(name = "answerValue") val answerValue: String = ""
)
