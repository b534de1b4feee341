/*
 * Handles the edit button: it picks a client code from the text field or from the client already
 * loaded, and starts a load if a different client is open. A background coroutine then polls the
 * shared loaded code until it matches. Once it matches, the coroutine reads that client's
 * questionnaires from the database and refills the shared points map with the completed ones. Back
 * on the main thread it refreshes the button texts and enables the buttons for completed
 * questionnaires. The UI freeze is lifted on both the timeout path and the success path.
 */
package com.pritero.test1

import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditButtonHandler(
    private val activity: MainActivity,
    private val editButton: Button,
    private val editText: EditText,
    private val languageIDProvider: () -> String,
    private val questionnaireFiles: Map<Button, String>,
    private val buttonPoints: MutableMap<String, Int>,
    private val updateButtonTexts: () -> Unit,
    private val setButtonsEnabled: (List<Button>, Boolean) -> Unit,
    private val setUiFreeze: (Boolean) -> Unit,
    private val triggerLoad: () -> Unit
) {
    fun setup() {
        editButton.text = LanguageManager.getText(languageIDProvider(), "edit")
        editButton.setOnClickListener { handleEditButtonClick() }
    }

    private fun handleEditButtonClick() {
        val codeRaw = editText.text.toString().trim()
        // Typed text wins. A blank field falls back to the loaded client code, and otherwise the
        // result is empty.
        val resolvedCode = if (codeRaw.isNotBlank()) codeRaw
        else if (!GlobalValues.LOADED_CLIENT_CODE.isNullOrBlank()) GlobalValues.LOADED_CLIENT_CODE!!
        else ""

        if (resolvedCode.isBlank()) {
            Toast.makeText(activity, LanguageManager.getText(languageIDProvider(), "please_client_code"), Toast.LENGTH_SHORT).show()
            return
        }

        // Stored before any load starts, so it holds even if the load later times out.
        GlobalValues.LAST_CLIENT_CODE = resolvedCode

        // Ha más klienst van megnyitva, mint amit be akarok tölteni → freeze + load
        if (GlobalValues.LOADED_CLIENT_CODE != resolvedCode) {
            setUiFreeze(true)
            triggerLoad()
        }

        // Polling and the database query run on IO; every UI call switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            // várjunk max 2500 ms-ot, hogy a kliens betöltődjön
            val loaded = waitUntilClientLoaded(expectedCode = resolvedCode, timeoutMs = 2500, stepMs = 50)
            if (!loaded) {
                // ha nem jött be a load, jelezzük a felhasználónak
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, LanguageManager.getText(languageIDProvider(), "open_client_via_load"), Toast.LENGTH_LONG).show()
                    setUiFreeze(false)
                }
                return@launch
            }

            // DB-ből olvasás a betöltött kliensre
            val dao = MyApp.database.completedQuestionnaireDao()
            val all = dao.getAllForClient(resolvedCode)
            val doneList = all.filter { it.isDone }
            val completedFiles = doneList.map { it.questionnaireId.lowercase() }

            // Pontszámok frissítése
            buttonPoints.clear()
            // Only completed entries get points, and a null sum counts as 0. The map was cleared
            // just before, so a previous client's points don't linger.
            all.forEach { c ->
                if (c.isDone) buttonPoints[c.questionnaireId] = c.sumPoints ?: 0
            }

            withContext(Dispatchers.Main) {
                updateButtonTexts()

                // Case-insensitive match of the file name without ".json", so a completed id enables
                // only its own button.
                val enabledButtons = questionnaireFiles
                    .filter { (_, file) -> completedFiles.any { file.lowercase().removeSuffix(".json") == it } }
                    .keys.toList()

                // Only the matching buttons are enabled; all other buttons are left in their
                // current state.
                setButtonsEnabled(enabledButtons, true)
                setUiFreeze(false)
            }
        }
    }

    /**
     * Returns true at once if the client is already loaded. Otherwise it sleeps stepMs per round
     * until timeoutMs is reached, so 2500 and 50 allow 50 checks.
     */
    private suspend fun waitUntilClientLoaded(expectedCode: String, timeoutMs: Long, stepMs: Long): Boolean {
        if (GlobalValues.LOADED_CLIENT_CODE == expectedCode) return true
        var waited = 0L
        while (waited < timeoutMs) {
            delay(stepMs)
            waited += stepMs
            if (GlobalValues.LOADED_CLIENT_CODE == expectedCode) return true
        }
        return GlobalValues.LOADED_CLIENT_CODE == expectedCode
    }

}
