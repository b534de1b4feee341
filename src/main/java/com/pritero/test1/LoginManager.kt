/*
 * Logs a user in against a remote JSON endpoint, stores the returned token through TokenStore, and
 * can force a password change first. loginUserWithCredentials posts the credentials on an IO
 * coroutine and inspects the reply. If the server sets must_change_password, it opens a dialog on
 * the main thread. The dialog checks the new password and calls changePassword, whose new token
 * then goes through the same save-and-succeed path as a normal login. Every result reaches the
 * caller's onSuccess or onError callback on the main thread.
 */
package com.pritero.test1

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LoginManager {

    /**
     * One client instance is shared by the login and change-password requests, so both use its
     * connection pool.
     */
    private val client: OkHttpClient = OkHttpClient()

    private const val SERVER_LOGIN_URL = "https://server.example/qdb/login.php"
    private const val SERVER_CHANGE_URL = "https://server.example/qdb/change_password.php"

    /**
     * Returns at once; the result arrives later through exactly one of the callbacks. A forced
     * password change may call onSuccess only after the user has finished the dialog.
     */
    fun loginUserWithCredentials(
        context: Context,
        username: String,
        password: String,
        onSuccess: (String) -> Unit,   // Token
        onError: (String) -> Unit
    ) {
        // Each call launches on a fresh IO scope, so the blocking execute() below never runs on
        // the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject()
                    .put("username", username)
                    .put("password", password)
                val body = json.toString().toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url(SERVER_LOGIN_URL)
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                // string() reads the whole body and consumes it, so the body can be read only
                // once.
                val resText = response.body?.string()

                // A non-2xx status or a missing body goes to the else branch. For example, HTTP
                // 500 becomes "Fehler beim Login (500)".
                if (response.isSuccessful && resText != null) {
                    val resJson = JSONObject(resText)

                    // --- Fehlerfall vom Server (z. B. falsches Passwort)
                    if (!resJson.optBoolean("success")) {
                        withContext(Dispatchers.Main) {
                            onError(resJson.optString("message", "Login fehlgeschlagen"))
                        }
                        return@launch
                    }

                    // --- Pflicht-Passwortänderung
                    if (resJson.optBoolean("must_change_password", false)) {
                        // The dialog needs the main thread, hence the switch. In this branch the
                        // token is saved only after the password change succeeds, and it is the
                        // new token.
                        withContext(Dispatchers.Main) {
                            showChangePasswordDialog(
                                context = context,
                                username = username,
                                oldPassword = password,
                                onChanged = { newToken ->
                                    TokenStore.save(context, newToken, username)
                                    onSuccess(newToken)
                                },
                                onError = onError
                            )
                        }
                        return@launch
                    }

                    // --- Normaler Erfolg
                    val token = resJson.getString("token")
                    TokenStore.save(context, token, username)
                    withContext(Dispatchers.Main) { onSuccess(token) }
                } else {
                    withContext(Dispatchers.Main) {
                        onError("Fehler beim Login (${response.code})")
                    }
                }
            } catch (e: Exception) {
                // This catches network errors, malformed JSON and a missing token alike, and turns
                // each into an onError message.
                Log.e("LOGIN", "Exception", e)
                withContext(Dispatchers.Main) { onError("Exception: ${e.message}") }
            }
        }
    }

    // ------- Dialog für Pflicht-Passwortänderung -------
    private fun showChangePasswordDialog(
        context: Context,
        username: String,
        oldPassword: String,
        onChanged: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 24, 48, 0)
        }
        val etNew1 = EditText(context).apply {
            hint = "Neues Passwort"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val etNew2 = EditText(context).apply {
            hint = "Neues Passwort (wiederholen)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        layout.addView(etNew1)
        layout.addView(etNew2)

        // The buttons get null listeners here because the real handlers are attached after show().
        // Otherwise the default handling would dismiss the dialog even when validation fails.
        // setCancelable(false) means back and outside taps cannot close it.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Passwort ändern")
            .setMessage("Du verwendest ein Standard-Konto. Bitte setze jetzt ein eigenes Passwort.")
            .setView(layout)
            .setPositiveButton("OK", null)
            .setNegativeButton("Abbrechen", null)
            .setCancelable(false)
            .create()

        // getButton returns null until the dialog is shown, so the buttons are wired up in this
        // listener.
        dialog.setOnShowListener {
            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            ok.setOnClickListener {
                etNew1.error = null
                etNew2.error = null
                val new1 = etNew1.text?.toString().orEmpty()
                val new2 = etNew2.text?.toString().orEmpty()

                // The length is checked before the match. "abc" gets the length error; "abcdef"
                // against "abcdeg" gets the mismatch error.
                if (new1.length < 6) { etNew1.error = "Mindestens 6 Zeichen."; return@setOnClickListener }
                if (new1 != new2) { etNew2.error = "Passwörter stimmen nicht überein."; return@setOnClickListener }

                // Both buttons stay disabled while the request is in flight, which blocks a second
                // submit or a cancel. The onError branch below re-enables them so the user can
                // retry.
                ok.isEnabled = false
                cancel.isEnabled = false

                // Passwort am Server ändern
                changePassword(
                    context = context,
                    username = username,
                    oldPassword = oldPassword,
                    newPassword = new1,
                    onChanged = { newToken ->
                        dialog.dismiss()
                        onChanged(newToken)
                    },
                    onError = {
                        ok.isEnabled = true
                        cancel.isEnabled = true
                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                    }
                )
            }

            cancel.setOnClickListener {
                dialog.dismiss()
                // Cancelling ends the login attempt through the caller's onError, and no token is
                // saved.
                onError("Passwortänderung abgebrochen.")
            }
        }

        dialog.show()
    }

    // ------- HTTP-Call für Passwort-Änderung -------
    private fun changePassword(
        context: Context,
        username: String,
        oldPassword: String,
        newPassword: String,
        onChanged: (String) -> Unit,   // neues Token
        onError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject()
                    .put("username", username)
                    .put("old_password", oldPassword)
                    .put("new_password", newPassword)

                val body = json.toString().toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url(SERVER_CHANGE_URL)
                    .post(body)
                    .build()

                val res = client.newCall(req).execute()
                val text = res.body?.string()

                if (res.isSuccessful && text != null) {
                    val rj = JSONObject(text)
                    // As with login, a missing "success" key is treated as failure.
                    if (!rj.optBoolean("success")) {
                        withContext(Dispatchers.Main) {
                            onError(rj.optString("message", "Ändern fehlgeschlagen"))
                        }
                        return@launch
                    }
                    // A missing "token" throws here and is reported through the catch block as an
                    // exception message.
                    val newToken = rj.getString("token")
                    withContext(Dispatchers.Main) { onChanged(newToken) }
                } else {
                    withContext(Dispatchers.Main) { onError("Fehler beim Ändern (${res.code})") }
                }
            } catch (e: Exception) {
                Log.e("LOGIN", "changePassword Exception", e)
                withContext(Dispatchers.Main) { onError("Exception: ${e.message}") }
            }
        }
    }
}
