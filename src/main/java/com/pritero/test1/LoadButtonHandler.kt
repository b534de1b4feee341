/*
 * Wires the load button so that a tap looks up the typed client code and decides which
 * questionnaire buttons that client may use. The click handler validates the code and resets state
 * on the main thread, then starts an IO coroutine that fetches the client. An unknown client gets
 * only the AlwaysAvailable entries. A known client goes through handleNormalLoad, which refills
 * buttonPoints and checks each unfinished entry's condition. Entries and dynamic buttons are
 * paired by list index, so both providers must return lists in the same order.
 */
package com.pritero.test1

import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.pritero.test1.data.CompletedQuestionnaire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * buttonPoints is the caller's own map and is changed in place; the providers are read at load
 * time, so they see the current entries and buttons.
 */
class LoadButtonHandler(
    private val activity: MainActivity,
    private val loadButton: Button,
    private val editText: EditText,
    private val languageIDProvider: () -> String,
    private val questionnaireEntriesProvider: () -> List<QuestionItem.QuestionnaireEntry>,
    private val dynamicButtonsProvider: () -> List<Button>,
    private val buttonPoints: MutableMap<String, Int>,
    private val updateButtonTexts: () -> Unit,
    private val setButtonsEnabled: (List<Button>) -> Unit,
    private val updateMainButtonsState: (Boolean) -> Unit
) {

    /**
     * The click listener only exists after this call, and the label uses the language ID current
     * at that moment.
     */
    fun setup() {
        loadButton.text = LanguageManager.getText(languageIDProvider(), "load")
        loadButton.setOnClickListener {
            handleLoadButton()
        }
    }

    private fun handleLoadButton() {
        // Trimming means " ab12 " looks up "ab12", and an input of only spaces counts as blank.
        val clientCode = editText.text.toString().trim()

        if (clientCode.isBlank()) {
            Toast.makeText(
                activity,
                LanguageManager.getText(languageIDProvider(), "please_client_code"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Reset everything
        buttonPoints.clear()
        // These reset calls run before the query starts, so the previous client's points and
        // buttons are not shown while the lookup runs.
        setButtonsEnabled(emptyList())
        updateButtonTexts()

        // LAST_CLIENT_CODE is set for every non-blank attempt, but LOADED_CLIENT_CODE is set only
        // once a client is found.
        GlobalValues.LAST_CLIENT_CODE = clientCode

        CoroutineScope(Dispatchers.IO).launch {

            val client =
                MyApp.database.clientDao()
                    .getClientByCode(clientCode)

            if (client == null) {

                GlobalValues.LOADED_CLIENT_CODE = null

                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        activity,
                        LanguageManager.getText(languageIDProvider(), "no_profile"),
                        Toast.LENGTH_LONG
                    ).show()

                    // With entries [AlwaysAvailable, RequiresCompleted] and buttons [b0, b1], the
                    // result is [b0]; an entry with no button at its index is dropped.
                    val alwaysAvailableButtons = questionnaireEntriesProvider()
                        .mapIndexedNotNull { index, entry ->
                            dynamicButtonsProvider().getOrNull(index)
                                .takeIf { entry.condition is QuestionItem.Condition.AlwaysAvailable }
                        }

                    setButtonsEnabled(alwaysAvailableButtons)
                    updateButtonTexts()
                }
                return@launch
            }

            GlobalValues.LOADED_CLIENT_CODE = clientCode

            withContext(Dispatchers.Main) {
                updateMainButtonsState(true)
            }

            // This still runs on the IO coroutine; handleNormalLoad switches to Main itself for
            // each UI change.
            handleNormalLoad(clientCode)
        }
    }

    /**
     * A null condition returns false. AnyOf recurses into its sub-conditions and stops at the
     * first one that is true.
     */
    private suspend fun evaluateCondition(
        condition: QuestionItem.Condition?,
        clientCode: String,
        completed: List<CompletedQuestionnaire>
    ): Boolean {

        return when (condition) {

            null -> false

            is QuestionItem.Condition.AlwaysAvailable -> true

            is QuestionItem.Condition.RequiresCompleted -> {
                val done = completed.filter { it.isDone }.map {
                    normalizeQuestionnaireId(it.questionnaireId)
                }
                allRequiredCompleted(condition.required, done)
            }

            is QuestionItem.Condition.QuestionCondition -> {
                answerMatches(clientCode, condition)
            }

            is QuestionItem.Condition.Combined -> {

                // Combined acts as an AND: a failed completion check returns false before any
                // answer is read, and if both parts are null the result is true.
                if (condition.requiresCompleted != null) {
                    val done = completed.filter { it.isDone }.map {
                        normalizeQuestionnaireId(it.questionnaireId)
                    }
                    if (!allRequiredCompleted(condition.requiresCompleted, done))
                        return false
                }

                if (condition.questionCheck != null) {
                    return answerMatches(clientCode, condition.questionCheck)
                }

                true
            }

            // Mindst 1 af de valgte skal være opfyldt
            is QuestionItem.Condition.AnyOf -> {
                condition.conditions.any { sub ->
                    evaluateCondition(sub, clientCode, completed)
                }
            }
        }
    }

    /**
     * The first answer whose questionId ends with the wanted id, ignoring case, is used, so "Q5"
     * matches "section1_q5".
     */
    private suspend fun answerMatches(
        clientCode: String,
        condition: QuestionItem.Condition.QuestionCondition
    ): Boolean {

        val answers =
            MyApp.database.answerDao()
                .getAnswersForClientAndQuestionnaire(
                    clientCode,
                    condition.questionnaire
                )

        val matchingAnswer =
            answers.find {
                it.questionId.endsWith(
                    condition.questionId,
                    ignoreCase = true
                )
            }

        // A missing answer compares as "", so "!=" against a non-empty value is true for an
        // unanswered question.
        val value =
            matchingAnswer?.answerValue ?: ""

        // Values are compared case-sensitively, and any operator other than these two makes the
        // condition false.
        return when (condition.operator) {
            "==" -> value == condition.value
            "!=" -> value != condition.value
            else -> false
        }
    }

    private fun allRequiredCompleted(
        required: List<String>,
        completedIds: List<String>
    ): Boolean {
        return required.all { req ->
            val normalized = normalizeQuestionnaireId(req)
            // Matches when the normalized ids are equal, so "Q1.json" and "q1" both become "q1"
            // and count as completed, while "q10" does not complete "q1".
            completedIds.any { completed ->
                completed == normalized
            }
        }
    }

    /**
     * Lowercasing first lets any casing of the extension be removed, for example "Q2.JSON" becomes
     * "q2.json" and then "q2".
     */
    private fun normalizeQuestionnaireId(id: String): String {
        return id
            .lowercase()
            .removeSuffix(".json")
    }

    private suspend fun handleNormalLoad(clientCode: String) {

        val completed =
            withContext(Dispatchers.IO) {
                MyApp.database
                    .completedQuestionnaireDao()
                    .getAllForClient(clientCode)
            }

        // Cleared again because this coroutine finishes after the click-time clear and must not
        // keep points from another load. Changed on the main thread, where the cards read the map,
        // so two quick loads never change it at once.
        withContext(Dispatchers.Main) {
            buttonPoints.clear()

            // Points are keyed by the stored id without normalizing it, a null sum becomes 0, and
            // a later record with the same id overwrites an earlier one.
            completed.forEach { q ->
                if (q.isDone) {
                    buttonPoints[q.questionnaireId] = q.sumPoints ?: 0
                    if (q.questionnaireId.contains("questionnaire_2_rhs", ignoreCase = true)) {
                        RHS_POINTS = q.sumPoints
                    }
                }
            }
        }

        val enabledButtons = mutableListOf<Button>()

        // Both lists are read once, so the entry and the button at each index come from the same
        // snapshot.
        val entries = questionnaireEntriesProvider()
        val buttons = dynamicButtonsProvider()

        entries.forEachIndexed { index, entry ->

            val button =
                buttons.getOrNull(index)
                    ?: return@forEachIndexed

            // An entry whose file matches a done questionnaire after normalizing stays disabled,
            // whatever its condition says.
            val alreadyDone =
                completed.any { q ->
                    val normalizedStored =
                        normalizeQuestionnaireId(q.questionnaireId)
                    val normalizedJson =
                        normalizeQuestionnaireId(entry.file)

                    normalizedStored == normalizedJson && q.isDone
                }

            if (alreadyDone)
                return@forEachIndexed

            val shouldEnable =
                evaluateCondition(
                    entry.condition,
                    clientCode,
                    completed
                )

            if (shouldEnable) {
                enabledButtons.add(button)
            }
        }

        // Only buttons that passed their condition and are not yet done are handed over, on the
        // main thread, before the labels refresh.
        withContext(Dispatchers.Main) {
            setButtonsEnabled(enabledButtons)
            updateButtonTexts()
        }
    }
}
