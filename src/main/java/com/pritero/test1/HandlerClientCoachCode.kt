/*
 * Binds a screen where a client code and a coach code are entered, then checks the client code
 * against the database before moving forward. bind fills the texts, sizes the fonts from the
 * screen height, decides whether each field is locked or editable, and wires Next and Previous.
 * Both buttons end in saveAnswers, which writes the shared answers map and
 * GlobalValues.LAST_CLIENT_CODE. A username returned by TokenStore overrides the typed coach code
 * at every step. bind must run first, since layout is lateinit and is read by validate,
 * saveAnswers and the sizing helpers.
 */
package com.pritero.test1

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandlerClientCoachCode(
    private val answers: MutableMap<String, Any>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val showToast: (String) -> Unit
) : QuestionHandler {

    /**
     * Set only in bind, so calling validate, saveAnswers or dp before a successful bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layout: View
    private var question: QuestionItem.ClientCoachCodeQuestion? = null

    override fun bind(layout: View, question: QuestionItem) {
        // Any other question type returns before layout is set, which leaves this instance
        // unbound.
        if (question !is QuestionItem.ClientCoachCodeQuestion) return
        this.layout = layout
        this.question = question

        val clientCodeField =  layout.findViewById<EditText>(R.id.client_code)
        val coachCodeField  =  layout.findViewById<EditText>(R.id.coach_code)

        val questionTextView =  layout.findViewById<TextView>(R.id.question)
        val heading =  layout.findViewById<TextView>(R.id.textView)

        questionTextView.text =
            question.question?.let { LanguageManager.getText(languageID, it) } ?: ""


        // Headings get 3% of the screen height and input fields 2.5%, so text scales with the
        // device rather than with a fixed sp value.
        setTextSizePercentOfScreenHeight(heading, 0.03f)
        setTextSizePercentOfScreenHeight(questionTextView, 0.03f)

        setTextSizePercentOfScreenHeight(clientCodeField, 0.025f)
        setTextSizePercentOfScreenHeight(coachCodeField, 0.025f)


// CLIENT CODE: a loaded code locks the field, otherwise it starts empty
        val loadedClientCode = GlobalValues.LOADED_CLIENT_CODE
        if (!loadedClientCode.isNullOrBlank()) {
            // Loaded client: show code, lock editing
            clientCodeField.setText(loadedClientCode)
            clientCodeField.isEnabled = false
        } else {
            // Add mode: never reuse old client code
            clientCodeField.setText("")
            clientCodeField.isEnabled = true
            // answers["client_code"] will be set on Next/Previous; we avoid touching it here
        }

// COACH CODE: prefer logged in coach username, else the saved answer, editable
        val loggedCoach = TokenStore.getUsername(layout.context)

        // lockCoachField keeps the field enabled but removes focus and the key listener, so the
        // username cannot be edited while it stays fully visible.
        if (!loggedCoach.isNullOrBlank()) {
            coachCodeField.setText(loggedCoach)
            lockCoachField(coachCodeField)
        } else {
            coachCodeField.setText(answers["coach_code"] as? String ?: "")
            coachCodeField.isEnabled = true
        }


        // Buttons
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            onNextClicked(clientCodeField, coachCodeField)
        }

        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            onPreviousClicked(clientCodeField, coachCodeField)
        }
    }


    /**
     * Converts a fraction of the screen height to sp. For example, a 2000 px tall screen at 0.03
     * gives 60 px, and with scaledDensity 3 that becomes 20 sp. Autosizing is switched off first
     * so it cannot replace the explicit size.
     */
    private fun setTextSizePercentOfScreenHeight(view: TextView, percentOfHeight: Float) {
        val displayMetrics = layout.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        val textSizePx = screenHeight * percentOfHeight

        val textSizeSp = textSizePx / displayMetrics.scaledDensity

        TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)

        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    }
    private fun onNextClicked(
        clientCodeField: EditText,
        coachCodeField: EditText
    ) {
        // validate looks the fields up again by id on layout, and these are the same views that
        // were passed in here.
        if (!validate()) {
            showToast(LanguageManager.getText(languageID, "fill_both_fields"))
            return
        }

        val clientCode = clientCodeField.text.toString()
        val coachCodeTyped = coachCodeField.text.toString()

        // prefer logged-in coach; otherwise use typed code
        val coachCode = TokenStore.getUsername(layout.context) ?: coachCodeTyped

        // Detect existing DB file BEFORE opening with Room
        val dbFile = layout.context.getDatabasePath("questionnaire_database")
        // This runs on the main thread before the coroutine starts, so the cleanup below depends
        // only on whether the file was present when Next was tapped.
        val existedBefore = dbFile.exists()

        // The lookup runs on IO, and the result is handled on Main because it touches views and
        // navigation. Next stays off meanwhile, so a second tap cannot save and navigate twice.
        val nextButton = layout.findViewById<Button>(R.id.Qnext)
        nextButton.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            val dao = MyApp.database.clientDao()
            val existingClient = dao.getClientByCode(clientCode)

            withContext(Dispatchers.Main) {
                // Re-enabled before branching, so the button is usable again after either a
                // rejected or an accepted code.
                nextButton.isEnabled = true
                // The duplicate check applies only in add mode. When a loaded client code has
                // disabled the field, finding that code in the database is expected and Next
                // proceeds. For example, a loaded code already stored is found but still saved.
                if (existingClient != null && clientCodeField.isEnabled) {
                    showToast(LanguageManager.getText(languageID, "client_code_exists"))
                } else {
                    // Answers are saved before navigating, so the next screen reads the updated
                    // map.
                    saveAnswers(clientCode, coachCode)
                    goToNextQuestion()

                    // If DB didn't exist before, close + delete DB and journal file
                    if (!existedBefore) {
                        // Close the DB first
                        MyApp.database.close()
                        dbFile.delete()
                        // Also delete the journal
                        layout.context.getDatabasePath("questionnaire_database-journal").delete()
                    }
                }
            }
        }
    }




    /**
     * Previous skips validation, so blank fields are saved as empty strings.
     */
    private fun onPreviousClicked(clientCodeField: EditText,
                                  coachCodeField: EditText) {
        val clientCode = clientCodeField.text.toString()
        val coachCodeTyped = coachCodeField.text.toString()
        val coachCode = TokenStore.getUsername(layout.context) ?: coachCodeTyped  // logged-in wins
        saveAnswers(clientCode, coachCode)
        goToPreviousQuestion()
    }


    /**
     * Both fields need at least one non-whitespace character, so a code of only spaces fails.
     */
    override fun validate(): Boolean {
        val clientCode = layout.findViewById<EditText>(R.id.client_code).text
        val coachCode = layout.findViewById<EditText>(R.id.coach_code).text
        return clientCode.isNotBlank() && coachCode.isNotBlank()
    }

    override fun saveAnswer() {

    }

    /**
     * The logged-in username is read again here, so it wins even if a caller passes a typed coach
     * code.
     */
    internal fun saveAnswers(clientCode: String, coachCode: String) {
        GlobalValues.LAST_CLIENT_CODE = clientCode
        answers["client_code"] = clientCode
        val loggedCoach = TokenStore.getUsername(layout.context)
        answers["coach_code"] = loggedCoach ?: coachCode  // logged-in wins
    }

    /**
     * Uses the focus, cursor and key-listener settings together, because clearing only some of
     * them would still let the keyboard or a paste change the text.
     */
    private fun lockCoachField(field: EditText) {
        field.isFocusable = false
        field.isFocusableInTouchMode = false
        field.isCursorVisible = false
        field.keyListener = null
        field.isLongClickable = false
        field.isClickable = false
        field.setBackgroundResource(R.drawable.bg_field_locked)
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_24, 0)
        field.compoundDrawablePadding = dp(8)
        field.alpha = 0.95f
    }

    /**
     * Converts dp to whole pixels by truncation. For example, 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(v: Int) = (v * layout.resources.displayMetrics.density).toInt()
}
