/*
 * Binds a screen that asks for a coach code and stores it in the shared answers map under the
 * question's own id. bind calls initViews, bindTexts, restoreAnswer and bindButtons in that order,
 * because the later steps use the views that initViews finds. Next validates and saves before
 * navigating, while Previous navigates without saving.
 */
package com.pritero.test1

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class HandlerClientNotSigned(
    private val answers: MutableMap<String, Any>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val showToast: (String) -> Unit
) : QuestionHandler {

    private lateinit var layout: View
    private lateinit var question: QuestionItem.ClientNotSigned

    private lateinit var textView1: TextView
    private lateinit var textView2: TextView
    private lateinit var questionTextView: TextView
    private lateinit var coachCodeField: EditText

    override fun bind(layout: View, question: QuestionItem) {
        // Other question types return before the lateinit fields are set, so validate or
        // saveAnswer on such an instance would throw.
        if (question !is QuestionItem.ClientNotSigned) return

        this.layout = layout
        this.question = question

        initViews()
        bindTexts()
        restoreAnswer()
        bindButtons()
    }

    private fun initViews() {
        textView1 = layout.findViewById(R.id.textView1)
        textView2 = layout.findViewById(R.id.textView2)
        questionTextView = layout.findViewById(R.id.question)
        coachCodeField = layout.findViewById(R.id.coach_code)
    }

    /**
     * A null key gives empty text instead of calling LanguageManager.
     */
    private fun bindTexts() {
        textView1.text = question.textKey1
            ?.let { LanguageManager.getText(languageID, it) }
            ?: ""

        textView2.text = question.textKey2
            ?.let { LanguageManager.getText(languageID, it) }
            ?: ""

        questionTextView.text = question.question
            ?.let { LanguageManager.getText(languageID, it) }
            ?: ""
    }

    private fun restoreAnswer() {
        // A missing or non-string value for this id leaves the field empty.
        coachCodeField.setText(
            answers[question.id] as? String ?: ""
        )
    }

    private fun bindButtons() {
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            onNextClicked()
        }

        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            // Nothing is saved here, so text typed before going back is not written to answers.
            goToPreviousQuestion()
        }
    }

    private fun onNextClicked() {
        if (!validate()) {
            showToast(
                LanguageManager.getText(languageID, "enter_coach_code")
            )
            return
        }

        saveAnswer()
        goToNextQuestion()
    }

    override fun validate(): Boolean {
        // Only whitespace counts as empty, so "  " fails and shows the enter_coach_code toast.
        return coachCodeField.text.isNotBlank()
    }

    override fun saveAnswer() {
        answers[question.id] = coachCodeField.text.toString()
    }
}
