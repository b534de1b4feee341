/*
 * Exports a fixed set of tables from the app's local SQLite database as JSON, encrypts that
 * payload with a caller-supplied token and posts it as a multipart upload. Work starts in
 * uploadDatabaseWithToken, which launches a coroutine on the IO dispatcher. That coroutine
 * checkpoints the WAL, queries the server, then builds, encrypts and enqueues the upload. The
 * response callback deletes the cache files, deletes the database and its side files only on HTTP
 * success, and then ends the process. Both network calls share one OkHttpClient.
 */
package com.pritero.test1

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object DatabaseUploader {

    /**
     * Resolved through Context.getDatabasePath, so the file lies in the app's private databases
     * directory.
     */
    private const val DB_NAME = "questionnaire_database"
    private const val SERVER_CHECK_URL = "https://uploads.example/qdb/checkDatabaseExists.php"
    private const val SERVER_DELTA_URL = "https://uploads.example/qdb/uploadDeltaTest5.php"

    /**
     * One client serves both the blocking existence check and the queued upload, so they share its
     * connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    /**
     * Returns at once; outcomes are reported only through Log, so the caller never sees a result
     * or an exception.
     */
    fun uploadDatabaseWithToken(context: Context, token: String) {
        uploadDatabase(context, token)
    }

    private fun uploadDatabase(context: Context, token: String) {
        // Each call gets a fresh scope whose Job is not kept, so calls are neither cancellable nor
        // ordered against each other.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dbPath: File = context.getDatabasePath(DB_NAME)
                // A missing database ends the coroutine before any network traffic.
                if (!dbPath.exists()) {
                    Log.e("UPLOAD", "DB fehlt: ${dbPath.absolutePath}")
                    return@launch
                }

                // WAL-Checkpoint versuchen
                try {
                    // Opened read-write because a FULL checkpoint copies committed WAL content
                    // into the main file, which is read next and may later be deleted together
                    // with its -wal file.
                    val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                        dbPath.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
                    )
                    db.rawQuery("PRAGMA wal_checkpoint(FULL);", null).use { it.moveToFirst() }
                    db.close()
                } catch (_: Exception) {
                    // Fehler beim Checkpoint werden ignoriert
                }

                checkDatabaseExists()
                uploadPseudoDelta(context, dbPath, token)

            } catch (e: Exception) {
                Log.e("UPLOAD", "Fehler", e)
            }
        }
    }

    /**
     * Blocking call that must stay off the main thread. A non-2xx status, a missing body,
     * malformed JSON, a network error or an absent "exists" key all yield false.
     */
    internal fun checkDatabaseExists(): Boolean {
        return try {
            val request = Request.Builder().url(SERVER_CHECK_URL).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                val body = response.body?.string() ?: return false
                val json = JSONObject(body)
                json.optBoolean("exists", false)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads every listed table fully into memory, writes plaintext JSON to the cache, has it
     * encrypted, then hands the request to OkHttp's own threads.
     */
    internal fun uploadPseudoDelta(context: Context, dbPath: File, token: String) {
        try {
            val dataDb = android.database.sqlite.SQLiteDatabase.openDatabase(
                dbPath.absolutePath,
                null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY
            )

            // Each key holds one array of row objects keyed by column name; for example, a
            // questions row with questionId 3 stored as INTEGER becomes {"questionId":3,...}.
            val json = JSONObject()
            // The finally closes the handle even if a table or column is missing and rawQuery
            // throws; that exception reaches the outer catch and nothing is uploaded.
            try {
                json.put("clients", queryToJsonArray(dataDb, "SELECT clientCode FROM clients"))
                json.put("questionnaires", queryToJsonArray(dataDb, "SELECT id FROM questionnaires"))
                json.put("questions", queryToJsonArray(dataDb, "SELECT questionId, questionnaireId, question FROM questions"))
                json.put("answers", queryToJsonArray(dataDb, "SELECT clientCode, questionId, answerValue FROM answers"))
                json.put("completed_questionnaires", queryToJsonArray(dataDb,
                    "SELECT clientCode, questionnaireId, timestamp, isDone, sumPoints FROM completed_questionnaires"))
            } finally {
                dataDb.close()
            }

            // Temporäre Dateien erzeugen
            val tmpJsonFile = File(context.cacheDir, "payload.json")
            // The fixed name means each run overwrites the previous payload.json.
            tmpJsonFile.writeText(json.toString())

            val encryptedFile = File(context.cacheDir, "payload.enc")
            try {
                AES256Helper.encryptFileWithToken(tmpJsonFile, encryptedFile, token)
            } catch (e: Exception) {
                Log.e("UPLOAD", "Verschlüsselung fehlgeschlagen", e)
                // Only the plaintext file is removed on this path.
                tmpJsonFile.delete()
                return
            }

            // Upload starten
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("file", "payload.enc", encryptedFile.asRequestBody("application/octet-stream".toMediaType()))
                .build()

            // The token is sent twice, as the "token" form field and as a Bearer Authorization
            // header.
            val request = Request.Builder()
                .url(SERVER_DELTA_URL)
                .post(requestBody)
                .header("Authorization", "Bearer $token")
                .build()

            // enqueue returns immediately; the callbacks run later on an OkHttp thread, after this
            // method and its coroutine have finished.
            client.newCall(request).enqueue(object : Callback {
                // A transport failure keeps the local database and leaves the process running.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("UPLOAD", "Fehlgeschlagen: ${e.message}")
                    tmpJsonFile.delete()
                    encryptedFile.delete()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Reading the body can throw, so an empty string is substituted and logging
                    // and cleanup still run.
                    val bodyStr = try { response.body?.string() ?: "" } catch (_: Exception) { "" }
                    if (response.isSuccessful) {
                        Log.d("UPLOAD", "OK: $bodyStr")
                        // Lokale DB und zugehörige Dateien löschen
                        try {
                            // Only a 2xx response removes local data. The -journal, -wal and -shm
                            // companions go too, so SQLite never pairs stale side files with a
                            // newly created database.
                            if (!dbPath.delete()) Log.w("UPLOAD", "Lokale DB nicht gelöscht.")
                            // -wal, -shm, journal entfernen, falls vorhanden
                            File(dbPath.parent, dbPath.name + "-journal").delete()
                            File(dbPath.parent, dbPath.name + "-wal").delete()
                            File(dbPath.parent, dbPath.name + "-shm").delete()
                        } catch (e: Exception) {
                            Log.w("UPLOAD", "Fehler beim Löschen lokaler DB-Dateien", e)
                        }
                    } else {
                        Log.e("UPLOAD", "HTTP ${response.code}: $bodyStr")
                    }
                    // Cache files are removed after both successful and failed HTTP responses.
                    tmpJsonFile.delete()
                    encryptedFile.delete()
                    // App nach dem Upload beenden
                    try {
                        // Ends the whole process after any HTTP response, successful or not.
                        System.exit(0)
                    } catch (_: Exception) { }
                }
            })

        } catch (e: Exception) {
            Log.e("UPLOAD", "Exception", e)
        }
    }

    /**
     * Maps every row to a JSONObject keyed by column name and keeps each value's storage class.
     * INTEGER becomes Long, FLOAT becomes Double, NULL becomes JSONObject.NULL and BLOB becomes
     * single-line Base64. Anything else, meaning TEXT, is read as a string. For example, the blob
     * bytes 0x01 0x02 become "AQI=".
     */
    private fun queryToJsonArray(db: android.database.sqlite.SQLiteDatabase, query: String): JSONArray {
        db.rawQuery(query, null).use { cursor ->
            val array = JSONArray()
            val colNames = cursor.columnNames
            while (cursor.moveToNext()) {
                val obj = JSONObject()
                for (colName in colNames) {
                    val colIndex = cursor.getColumnIndex(colName)
                    if (colIndex >= 0) {
                        // The type is checked per value, so under SQLite's dynamic typing the same
                        // column can produce different JSON types in different rows.
                        when (cursor.getType(colIndex)) {
                            android.database.Cursor.FIELD_TYPE_NULL -> obj.put(colName, JSONObject.NULL)
                            android.database.Cursor.FIELD_TYPE_INTEGER -> obj.put(colName, cursor.getLong(colIndex))
                            android.database.Cursor.FIELD_TYPE_FLOAT -> obj.put(colName, cursor.getDouble(colIndex))
                            android.database.Cursor.FIELD_TYPE_BLOB -> {
                                val blob = cursor.getBlob(colIndex)
                                obj.put(colName, Base64.encodeToString(blob, Base64.NO_WRAP))
                            }
                            else -> obj.put(colName, cursor.getString(colIndex))
                        }
                    }
                }
                array.put(obj)
            }
            // An empty table yields [] rather than an omitted key.
            return array
        }
    }
}
