/*
 * Room access to the clients table: insert or replace by code, look up one client, list or count
 * all clients, and delete one.
 */
package com.pritero.test1.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ClientDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClient(client: Client)

    /**
     * Returns null when no client has that code.
     */
    @Query("SELECT * FROM clients WHERE clientCode = :code")
    suspend fun getClientByCode(code: String): Client?

    @Query("SELECT * FROM clients")
    suspend fun getAllClients(): List<Client>

    /**
     * Room matches the row to delete by primary key, so only clientCode of the passed object
     * matters.
     */
    @Delete
    suspend fun deleteClient(client: Client)

    @Query("SELECT COUNT(*) FROM clients")
    suspend fun getClientCount(): Int
}
