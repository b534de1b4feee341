package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * One answer per client and question, since both columns form the key; the client and question
 * rows must exist before insert.
 */
@Entity(
    tableName = "answer",
    primaryKeys = ["client_code", "question_id"],
    foreignKeys = [
        ForeignKey(entity = Client::class, parentColumns = ["client_code"], childColumns = ["client_code"]),
        ForeignKey(entity = Question::class, parentColumns = ["question_id"], childColumns = ["question_id"])
    ],
    indices = [Index("question_id")]
)
data class Answer(
    @ColumnInfo(name = "client_code") val clientCode: String,
    @ColumnInfo(name = "question_id") val questionId: String,

    // store what the user picked as a string
    @ColumnInfo(name = "answer_value") val answerValue: String = ""
)
