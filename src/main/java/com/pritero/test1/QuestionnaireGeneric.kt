/*
 * Runs a questionnaire defined by one JSON asset. startQuestionnaire loads the meta and items,
 * resets to the first item and shows it. showCurrentQuestion renders whichever item currentIndex
 * points at, so the base class's navigation can redraw the screen after each move.
 */
package com.pritero.test1

import android.widget.Button

open class QuestionnaireGeneric(
    private val questionnaireFileName: String
) : QuestionnaireBase<Unit>() {

    override fun startQuestionnaire() {
        val (meta, questionList) = loadQuestionnaireFromJson(questionnaireFileName)
        questionnaireMeta = meta
        questions = questionList
        currentIndex = 0
        showCurrentQuestion()
    }

    override fun showCurrentQuestion() {
        val question = questions[currentIndex]
        // A question without a layout falls back to "default_layout"; if no layout resource has
        // that name, the empty screen is shown.
        val layoutID = question.layout ?: "default_layout"
        val layoutResId = getLayoutResId(layoutID)

        if (layoutResId == 0) {
            showEmptyScreen()
            return
        }

        navigateTo(layoutResId) { layoutView ->

            // Lokalisierung der Views
            LocalizationHelper.localizeViewTree(layoutView, languageID)

            // „Zurück“-Button
            layoutView.findViewById<Button>(R.id.Qprev)?.setOnClickListener {
                goToPreviousQuestion()
            }

            // Handler erzeugen und Bindung durchführen
            val handler = createHandlerForQuestion(question)
            if (handler == null) {
                showEmptyScreen()
                return@navigateTo
            }

            // Runs after localization and after the back listener is set, so anything the handler
            // sets on these views takes precedence.
            handler.bind(layoutView, question)

        }
    }
}
