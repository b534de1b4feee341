package com.pritero.test1.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * client_code is the whole key and is referenced by answer rows.
 */
@Entity(tableName = "client")
data class Client(
    @PrimaryKey @ColumnInfo(name = "client_code") val clientCode: String
)
