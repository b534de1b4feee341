/*
 * Contract each question-type handler implements: bind to a layout, validate, save.
 */
package com.pritero.test1

import android.view.View

interface QuestionHandler {
    fun bind(layout: View, question: QuestionItem)
    fun validate(): Boolean
    fun saveAnswer()
}
