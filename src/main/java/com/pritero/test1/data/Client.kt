package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * clientCode is the whole key and is referenced by answer rows.
 */
@Entity(tableName = "clients")
data class Client(
    @PrimaryKey @ColumnInfo(name = "clientCode") val clientCode: String
)
