/*
 * Drives a JSON-defined questionnaire inside a host Activity: it loads meta and question items
 * from an asset, switches the activity's content view per question, and creates a handler per
 * question type that writes into the shared answers map and points list. Each forward move pushes
 * the current index onto a private history stack, so back retraces the exact path taken, and
 * backing out of the first screen finishes the questionnaire in MainActivity. attach must run
 * first, and subclasses must set questionnaireMeta and questions before showing a question. The
 * last page persists the answers to the Room database on an IO coroutine.
 */
package com.pritero.test1

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import com.pritero.test1.data.Answer
import com.pritero.test1.data.AppDatabase
import com.pritero.test1.data.Client
import com.pritero.test1.data.CompletedQuestionnaire
import com.pritero.test1.data.Question
import com.pritero.test1.data.Questionnaire
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val MAX_VALUE_AGE = 122
/**
 * Read once when the top-level properties are initialised, so it keeps that year for the rest of
 * the process, even across New Year.
 */
val MAX_VALUE_YEAR: Int = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

abstract class QuestionnaireBase<T> {
    protected lateinit var context: Activity
    protected lateinit var questions: List<QuestionItem>
    // Index into questions; forward moves push it onto navigationHistory before changing it.
    protected var currentIndex = 0
    // Passed by reference to every handler; keys starting with "client" are left out of the stored
    // questions and answers, and a save writes anything only if a String sits under "client_code".
    protected val answers = mutableMapOf<String, Any>()
    // The same list instance goes to the radio, glass-scale and multi-checkbox handlers; its sum
    // becomes both the integration index and the stored sumPoints.
    protected val points = mutableListOf<Int>()

    // Must be set before createHandlerForQuestion runs, since most handlers and the save path read
    // its id.
    protected lateinit var questionnaireMeta: QuestionnaireMeta

    // Language ID for localization
    protected var languageID = "GERMAN"

    //Stack to save previous screens
    private val navigationHistory = mutableListOf<Int>()

    // Call before anything else: context is lateinit, and every view, asset and resource lookup
    // goes through it.
    fun attach(activity: Activity, language: String) {
        this.context = activity
        this.languageID = language
    }

    // Start the questionnaire (implemented in subclasses)
    abstract fun startQuestionnaire()

    // Show the current question (implemented in subclasses)
    abstract fun showCurrentQuestion()

    // Show a toast message
    protected fun showToast(message : String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    //Validation method for EditText
    protected fun validateEditTexts(vararg editTexts: EditText): Boolean {
        // Whitespace-only text counts as empty; called with no arguments, the result is true.
        return editTexts.all { it.text.toString().trim().isNotEmpty() }
    }

    // Update the content of a file by replacing placeholders with values
    protected fun updateFileContent(fileName: String, placeholders: Map<String, Any>) {
        // Works on app-internal storage, and a missing file is silently skipped. Each key is
        // matched in braces, so key "age" with value 42 turns every "{age}" into "42"; the whole
        // text is read into memory and rewritten.
        val file = File(context.filesDir, fileName)
        if (file.exists()) {
            var content = file.readText()
            placeholders.forEach { (key, value) ->
                content = content.replace("{$key}", value.toString())
            }
            file.writeText(content)
        }
    }

    // Setup a spinner with values and pre-select a value
    protected fun setupSpinner(spinner: Spinner, spinnerValues: List<Any>, selectedValue: Any?) {
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, spinnerValues)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Matching ignores case and surrounding spaces and takes the first hit, so "ja" selects "
        // Ja" at index 0 of [" Ja", "Nein"]; a null or unmatched value leaves the spinner's
        // default selection.
        selectedValue?.let { value ->
            val index = spinnerValues.indexOfFirst { it.toString().trim()
                .equals(value.toString().trim(), ignoreCase = true) }
            if (index >= 0) spinner.setSelection(index)
        }
    }

    // Navigate to a layout by its resource ID and perform setup
    protected fun navigateTo(layoutResId: Int, setup: (View) -> Unit) {
        // Replaces the whole screen and discards the previous question's views; setup receives the
        // content container, so lookups from it find the views of the new layout.
        context.setContentView(layoutResId)
        val rootView = context.findViewById<View>(android.R.id.content)
        setup(rootView)
    }

    // Set up a previous button with an action
    protected fun setupPrevButton(buttonId: Int, action: () -> Unit) {
        val buttonPrev = context.findViewById<Button>(buttonId)
        buttonPrev?.setOnClickListener { action() }
    }

    // Show an empty screen
    protected fun showEmptyScreen() {
        navigateTo(getLayoutResId("empty")) {
            setupPrevButton(R.id.Qprev) { goToPreviousQuestion() }
        }
    }

    // Get the resource ID of a layout by its name
    protected fun getLayoutResId(layoutName: String?): Int {
        return layoutName?.let {
            // getIdentifier returns 0 for an unknown name, so a null name and an unknown name both
            // give 0, which callers treat as "no layout".
            context.resources.getIdentifier(it, "layout", context.packageName)
        } ?: 0 // 0 if no layout name is given
    }

    // Calculate the total points from all answers
    protected fun calculateIntegrationIndex(): Int {
        return points.sum()
    }
    
    // Navigate to the previous question or finish the questionnaire
    protected fun goToPreviousQuestion() {
        // Pops the most recent index, so back retraces the exact forward path, including jumps. An
        // empty history means the first screen was left backwards, and the questionnaire is then
        // finished, but only when the host is MainActivity.
        if (navigationHistory.isNotEmpty()) {
            currentIndex = navigationHistory.removeAt(navigationHistory.size - 1)
            showCurrentQuestion()
        } else {
            (context as? MainActivity)?.finishQuestionnaire()
        }
    }

    // Navigate to the next question
    protected fun goToNextQuestion() {
        // On the last question this does nothing and pushes nothing: with 5 questions and
        // currentIndex 4, the call returns without change.
        if (currentIndex < questions.size - 1) {
            navigationHistory.add(currentIndex)
            currentIndex++
            showCurrentQuestion()
        }
    }

    // Navigate to a specific question by its ID
    fun goToQuestionById(questionId: String) {
        // An unknown id is ignored. The index of the question that jumps is pushed, so after a
        // jump from index 2 to index 7, back returns to 2, not 6.
        val questionIndex = questions.indexOfFirst { it.id == questionId }
        if (questionIndex != -1) {
            navigationHistory.add(currentIndex)
            currentIndex = questionIndex
            showCurrentQuestion()
        }
    }

    //Load the content of the questionnaire
    protected fun loadQuestionnaireFromJson(filename: String): Pair<QuestionnaireMeta, List<QuestionItem>> {
        // Expects a top-level object with a "meta" object and a "questions" array; the reader's
        // use block closes the asset stream.
        val inputStream = context.assets.open(filename)
        val jsonString = inputStream.bufferedReader().use { it.readText() }

        val gson = Gson()
        val jsonObject = JsonParser.parseString(jsonString).asJsonObject

        val questionnaireMeta = gson.fromJson(jsonObject.getAsJsonObject("meta"), QuestionnaireMeta::class.java)

        val questionsArray = jsonObject.getAsJsonArray("questions")

        val layoutClassMap = mapOf(
            "client_coach_code_question" to QuestionItem.ClientCoachCodeQuestion::class.java,
            "radio_question" to QuestionItem.RadioQuestion::class.java,
            "date_spinner" to QuestionItem.DateSpinnerQuestion::class.java,
            "value_spinner" to QuestionItem.ValueSpinnerQuestion::class.java,
            "glass_scale_question" to QuestionItem.GlassScaleQuestion::class.java,
            "last_page" to QuestionItem.LastPage::class.java,
            "client_not_signed" to QuestionItem.ClientNotSigned::class.java,
            "string_spinner" to QuestionItem.StringSpinnerQuestion::class.java,
            "multi_check_box_question" to QuestionItem.MultiCheckboxQuestion::class.java
        )

        val questions = questionsArray.mapNotNull { questionJson ->
            val jsonObject = questionJson.asJsonObject
            // The layout string picks the QuestionItem subclass that Gson fills; items whose
            // layout is not in layoutClassMap are dropped, so indexes and ids refer only to the
            // kept items.
            val layout = jsonObject.get("layout").asString

            val clazz = layoutClassMap[layout]
            clazz?.let { gson.fromJson(jsonObject, it) }

        }
        return Pair(questionnaireMeta, questions)
    }

    // Create handler for each question type
    protected open fun createHandlerForQuestion(question: QuestionItem): QuestionHandler? {
        // Each handler gets lambdas bound back to this instance, so its next and back moves go
        // through the shared history stack; only the radio and value-spinner handlers receive the
        // jump-by-id callback. A null result makes the caller show the empty screen.
        return when (question) {
            is QuestionItem.RadioQuestion -> HandlerRadioQuestion(
                context, answers, points, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                goToQuestionById = { id -> goToQuestionById(id) },
                showToast = { msg -> showToast(msg) },
                questionnaireId = questionnaireMeta.id
            )
            is QuestionItem.ClientCoachCodeQuestion -> HandlerClientCoachCode(
                answers, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                showToast = { msg -> showToast(msg) }
            )
            is QuestionItem.DateSpinnerQuestion -> HandlerDateSpinner(
                context, answers, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                showToast = { msg -> showToast(msg) },
                questionnaireId = questionnaireMeta.id
            )
            is QuestionItem.ValueSpinnerQuestion -> HandlerValueSpinner(
                context, answers, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                goToQuestionById = { id -> goToQuestionById(id) },
                showToast = { msg -> showToast(msg) },
                questionnaireId = questionnaireMeta.id
            )
            is QuestionItem.GlassScaleQuestion -> HandlerGlassScaleQuestion(
                context, answers, points, languageID,
                onNext = { goToNextQuestion() },
                onPrevious = { goToPreviousQuestion() },
                showToast = { msg -> showToast(msg) },
                questionnaireId = questionnaireMeta.id
            )
            is QuestionItem.ClientNotSigned -> HandlerClientNotSigned(
                answers, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                showToast = { msg -> showToast(msg) }
            )
            is QuestionItem.StringSpinnerQuestion -> HandlerStringSpinner(
                context, answers, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                showToast = { msg -> showToast(msg) },
                questionnaireId = questionnaireMeta.id
            )
            is QuestionItem.MultiCheckboxQuestion -> HandlerMultiCheckboxQuestion(
                context, answers, points, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                showToast = { msg -> showToast(msg) },
                questionnaireId = questionnaireMeta.id
            )
            is QuestionItem.LastPage -> HandlerLastPage(
                answers, languageID,
                goToNextQuestion = { goToNextQuestion() },
                goToPreviousQuestion = { goToPreviousQuestion() },
                saveAnswersToDatabase = { _ ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // Saves the base's own answers map and ignores the callback's argument;
                        // the new scope is tied to no lifecycle, so the write continues after the
                        // screen changes.
                        saveAnswersToDatabase(answers, questionnaireMeta.id)
                    }
                }
            )
            else -> null
        }
    }

    // Writes in a fixed order: first the client and questionnaire rows, then the client's previous
    // answers for this questionnaire are deleted so that a resubmission replaces them, then the
    // question and answer rows, and finally the completion marker.
    suspend fun saveAnswersToDatabase(answers: Map<String, Any>, questionnaireId: String) {
        Log.d("AnswersMap", answers.toString())

        val db = MyApp.database

        val clientCode = answers["client_code"] as? String ?: return

        // Insert client and questionnaire
        saveClientAndQuestionnaire(db, clientCode, questionnaireId)

        //Delete data of the client for this questionnaire
        db.answerDao().deleteAnswersForClientAndQuestionnaire(clientCode, questionnaireId)

        // Insert questions and answers
        saveQuestions(db, answers, questionnaireId)
        saveAnswers(db, answers, questionnaireId, clientCode)

        //Mark the questionnaire as completed for this client
        markQuestionnaireCompleted(db, questionnaireId, clientCode)
    }

    private suspend fun saveClientAndQuestionnaire(db: AppDatabase, clientCode: String, questionnaireId: String) {
        db.clientDao().insertClient(Client(clientCode))
        db.questionnaireDao().insertQuestionnaire(Questionnaire(questionnaireId))
    }

    private suspend fun saveQuestions(db: AppDatabase, answers: Map<String, Any>, questionnaireId: String) {
        val questions = answers.keys
            .filter { !it.startsWith("client") }
            .map {
                // Question ids join the questionnaire id and the answer key, so questionnaire "q1"
                // with key "age" gives "q1-age"; the text is the localized string looked up by
                // that key.
                Question("$questionnaireId-$it", questionnaireId, LanguageManager.getText(languageID, it))
            }
        db.questionDao().insertQuestions(questions)
    }

    private suspend fun saveAnswers(
        db: AppDatabase,
        answers: Map<String, Any>,
        questionnaireId: String,
        clientCode: String
    ) {
        val answersDb = answers.entries
            .filter { !it.key.startsWith("client") }
            .map {
                // Uses the same "<questionnaireId>-<key>" id as saveQuestions, so each answer
                // links to its question row; values of any type are stored through toString.
                Answer(clientCode, "$questionnaireId-${it.key}", it.value.toString())
            }
        db.answerDao().insertAnswers(answersDb)
    }

    // Mark the questionnaire as completed for this client
    private suspend fun markQuestionnaireCompleted(
        db: AppDatabase,
        questionnaireId: String,
        clientCode: String
    ) {
        // sumPoints is the same total as calculateIntegrationIndex, taken at the moment of saving.
        val completed = CompletedQuestionnaire(
            clientCode,
            questionnaireId,
            isDone = true,
            sumPoints = this@QuestionnaireBase.points.sum()
        )
        db.completedQuestionnaireDao().insert(completed)
    }

    // End the questionnaire
    fun endQuestionnaire() {
        (context as? MainActivity)?.finishQuestionnaire()
    }
}
