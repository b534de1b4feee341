/*
 * Bundles a questionnaire's meta with its parsed question items.
 */
package com.pritero.test1

data class QuestionnaireData(
    val meta: QuestionnaireMeta,
    val questions: List<QuestionItem>
)
