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

    @Query("SELECT * FROM client WHERE client_code = :code")
    suspend fun getClientByCode(code: String): Client?

    @Query("SELECT * FROM client")
    suspend fun getAllClients(): List<Client>

    /**
     * Deleting a client that still has answers fails the foreign key check, as no delete action is
     * set.
     */
    @Delete
    suspend fun deleteClient(client: Client)

    @Query("SELECT COUNT(*) FROM client")
    suspend fun getClientCount(): Int
}
