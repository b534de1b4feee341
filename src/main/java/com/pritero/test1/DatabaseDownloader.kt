/*
 * Fetches the full questionnaire database from the server with a bearer token, decrypts it and
 * puts it in place of the app's local database. The work runs in a new IO coroutine, so the call
 * returns at once. The encrypted download is staged in the cache directory and passed with the
 * same token to AES256Helper. The old database is then removed and the plain bytes are written as
 * the new file. The optional callback learns on the main thread whether every step succeeded.
 */
package com.pritero.test1

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DatabaseDownloader {

    private const val SERVER_DOWNLOAD_URL = "https://server.example/qdb/downloadFull.php"
    private const val DB_NAME = "questionnaire_database"

    private val client = OkHttpClient()

    /**
     * Lets Java callers leave out the callback.
     */
    @JvmOverloads
    fun downloadAndReplaceDatabase(
        context: Context,
        token: String,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            var ok = false
            try {
                val request = Request.Builder()
                    .url(SERVER_DOWNLOAD_URL)
                    .header("Authorization", "Bearer $token")
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    Log.e("DOWNLOAD", "HTTP ${response.code}")
                    response.close()
                    // Leaving the coroutine here still runs the finally block, so the callback
                    // gets false.
                    return@launch
                }

                val encryptedFile = File(context.cacheDir, "downloaded_database.enc")
                response.body?.byteStream()?.use { input ->
                    encryptedFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                val decryptedBytes = AES256Helper.decryptFileWithToken(encryptedFile, token)

                val dbFile = context.getDatabasePath(DB_NAME)
                // Deletes the -wal, -shm and -journal files too, so none of them is replayed onto
                // the new file.
                SQLiteDatabase.deleteDatabase(dbFile)

                // The whole decrypted database is held in memory and written in one go.
                dbFile.outputStream().use { it.write(decryptedBytes) }

                Log.d("DOWNLOAD", "DB erfolgreich ersetzt")
                ok = true

            } catch (e: Exception) {
                Log.e("DOWNLOAD", "Fehler", e)
            } finally {
                // Report the result on the main thread, whatever way the download ended
                withContext(Dispatchers.Main) { onDone?.invoke(ok) }
            }
        }
    }
}
