/*
 * Defines the questionnaire data model as a closed hierarchy in which each question variant is an
 * immutable data class with the shared layout and id plus its own text keys, options, scoring or
 * navigation fields. QuestionnaireEntry sits alongside the variants without extending the base and
 * gates a questionnaire file behind an optional Condition. Conditions form their own sealed tree,
 * so a `when` over them can be exhaustive, and AnyOf nests further conditions.
 */
package com.pritero.test1

sealed class QuestionItem {
    /**
     * Базовый класс для всех вопросов анкеты.
     */
    abstract val layout: String?   // layout на верхнем уровне
    abstract val id: String

    /**
     * pointsMap defaults to null, so a radio question can be built without any scoring data.
     */
    data class RadioQuestion(
        override val layout: String?,
        override val id: String,
        val textKey: String?,
        val question: String?,
        val options: List<Option>,
        val pointsMap: Map<String, Int>? = null
    ) : QuestionItem()

    data class StringSpinnerQuestion(
        override val layout: String?,
        override val id: String,
        val textKey: String?,
        val question: String,
        val options: List<String>,
        val nextQuestionId: String? = null
    ) : QuestionItem()

    data class DateSpinnerQuestion(
        override val layout: String?,
        override val id: String,
        val textKey: String?,
        val question: String,
        val nextQuestionId: String? = null,
        val storeAsGlobalKey: String? = null,
        val constraints: Constraints? = null
    ) : QuestionItem()

    /**
     * Unlike the other variants, id precedes layout and layout is non-null, so positional
     * construction differs here; minSelection defaults to 1.
     */
    data class MultiCheckboxQuestion(
        override val id: String,
        override val layout: String,
        val textKey: String?,
        val question: String,
        val options: List<Option>,
        val nextQuestionId: String?,
        val pointsMap: Map<String, Int>?,
        val minSelection: Int = 1
    ) : QuestionItem()

    /**
     * Both options and range have defaults, so a question may supply a list of values, a range,
     * both, or neither.
     */
    data class ValueSpinnerQuestion(
        override val layout: String?,
        override val id: String,
        val textKey: String?,
        val question: String,
        val options: List<ValueOption> = emptyList(),
        val range: Range? = null
    ) : QuestionItem()

    data class ClientCoachCodeQuestion(
        override val layout: String?,
        override val id: String,
        val question: String,
        val hint1: String?,
        val hint2: String?
    ) : QuestionItem()

    data class LastPage(
        override val layout: String?,
        override val id: String,
        val textKey: String,
        val question: String
    ) : QuestionItem()

    data class ClientNotSigned(
        override val layout: String?,
        override val id: String,
        val textKey1: String?,
        val textKey2: String?,
        val question: String,
        val hint: String?
    ) : QuestionItem()

    /**
     * showPoints defaults to false and condition to null, so a bare file name is a valid entry.
     */
    data class QuestionnaireEntry(
        val file: String,
        val condition: Condition? = null,
        val showPoints: Boolean = false
    )

    /**
     * pointsMap is required here, unlike the optional maps of the radio and checkbox variants.
     */
    data class GlassScaleQuestion(
        override val layout: String?,
        override val id: String,
        val textKey: String?,
        val question: String,
        val symptomTextKeys: List<String>,
        val pointsMap: Map<String, Int>,
        val symptoms: List<String>
    ) : QuestionItem()
    sealed class Condition {
        data class QuestionCondition(
            val questionnaire: String,
            val questionId: String,
            val operator: String,
            val value: String,
        ) : Condition()
        data class RequiresCompleted(val required: List<String>) : Condition()
        // A singleton object, so it carries no data and every reference is the same instance.
        object AlwaysAvailable : Condition()
        data class AnyOf(val conditions: List<Condition>) : Condition()
        // Both parts are nullable, so a Combined condition may carry either, both or neither.
        data class Combined(
            val requiresCompleted: List<String>?,
            val questionCheck: QuestionCondition?
        ) : Condition()
    }
}
