/*
 * Shows one multiple-choice checkbox question and writes the chosen option keys and their point
 * total into the caller's shared answers map and points list. bind must run first, because it sets
 * the lateinit layout and question that validate and saveAnswer read. Each checkbox carries its
 * option key in its tag, so validate, saveAnswer and the database prefill all work from the
 * container's children rather than from a separate list. When the answers map has no entry yet, a
 * background query looks up "<questionnaireId>-<question>" for the last client code and checks the
 * matching boxes on the main thread.
 */
package com.pritero.test1

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The answers map and points list belong to the caller and are changed in place here. The
 * navigation and toast callbacks let the host react without this class knowing about screens.
 */
class HandlerMultiCheckboxQuestion(
    private val context: Context,
    private val answers: MutableMap<String, Any>,
    private val points: MutableList<Int>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val showToast: (String) -> Unit,
    private val questionnaireId: String
) : QuestionHandler {

    /**
     * Both fields are set only in bind. Calling validate or saveAnswer before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layout: View
    private lateinit var question: QuestionItem.MultiCheckboxQuestion

    override fun bind(layout: View, question: QuestionItem) {
        this.layout = layout
        // A QuestionItem of any other subtype makes this cast throw ClassCastException.
        val mcq = question as QuestionItem.MultiCheckboxQuestion
        this.question = mcq

        val checkboxContainer = layout.findViewById<LinearLayout>(R.id.CheckboxContainer)
        val questionText = layout.findViewById<TextView>(R.id.question)
        val textview = layout.findViewById<TextView>(R.id.textView)
        // A null text key or question key leaves the view empty instead of looking up a
        // translation.
        textview.text = mcq.textKey?.let { LanguageManager.getText(languageID, it) } ?: ""
        questionText.text = mcq.question?.let { LanguageManager.getText(languageID, it) } ?: ""
        setTextSizePercentOfScreenHeight(textview, 0.03f)
        setTextSizePercentOfScreenHeight(questionText, 0.03f)

        // Old children are cleared first, so binding the same layout again does not stack
        // duplicate checkboxes.
        checkboxContainer.removeAllViews()
        // Load currently selected answers
        val prevSelected = (answers[mcq.question] as? List<*>)?.map { it.toString() }?.toSet() ?: emptySet()
        // Padding and minimum height scaled to the screen height
        val displayMetrics = layout.resources.displayMetrics
        // Worked example for a 2000 px tall screen: textSizePx is 50. textSizeSp divides by
        // scaledDensity, and textSizeCalc multiplies it back to 50 px. Padding is then 20 px and
        // minHeight is 50 × 1.6 + 40 = 120 px.
        val textSizePx = displayMetrics.heightPixels * 0.025f
        val textSizeSp = textSizePx / displayMetrics.scaledDensity
        val scaledDensity = displayMetrics.scaledDensity
        val textSizeCalc = textSizeSp * scaledDensity
        val paddingPx = (0.4f * textSizeCalc).toInt()     // 40% of font size
        val minHeightPx = (textSizeCalc * 1.6f + paddingPx * 2).toInt()

        mcq.options.forEach { option ->
            val checkBox = CheckBox(context).apply {
                text = LanguageManager.getText(languageID, option.key)
                tag = option.key
                // Stored answers are compared as strings, so a saved list of keys checks exactly
                // the boxes whose option key appears in it.
                isChecked = prevSelected.contains(option.key)
                // Disable system auto-size to allow manual sizing
                TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
                // Vertical padding around the text
                includeFontPadding = true


                setPadding(paddingLeft, paddingPx, paddingRight, paddingPx)
                minHeight = minHeightPx
                // Add a little margin between checkboxes
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // 16 dp is converted to pixels with +0.5 rounding. At density 2.0 this gives
                    // 32.5, which truncates to 32 px.
                    setMargins(0, 0, 0, (16 * context.resources.displayMetrics.density + 0.5f).toInt()) // 16dp below each checkbox
                }
                layoutParams = lp
            }


            checkboxContainer.addView(checkBox)
        }

        // The map key falls back to the question id when the question key is null. The database
        // lookup and saveAnswer still use mcq.question.
        val questionKey = mcq.question ?: (mcq.id ?: "")
        // Prefill from the database when no answer is stored yet
        if (questionKey.isNotBlank() && !answers.containsKey(questionKey)) {
            // The query runs on the IO dispatcher in a newly created scope. Only the view and map
            // updates switch back to Main.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val clientCode = GlobalValues.LAST_CLIENT_CODE
                    // Without a remembered client code there is nothing to look up, so the boxes
                    // keep their current state.
                    if (clientCode.isNullOrBlank()) return@launch
                    val db = MyApp.database
                    // All answers for the client are loaded, then filtered in memory for the
                    // questionnaire-scoped question id.
                    val answerEntry = db.answerDao().getAnswersForClient(clientCode)
                        .find { it.questionId == "$questionnaireId-${mcq.question}" }
                    val dbAnswer = answerEntry?.answerValue
                    if (!dbAnswer.isNullOrBlank()) {
                        val selectedKeys = parseMultiAnswer(dbAnswer)
                        withContext(Dispatchers.Main) {
                            // An answer saved while the query ran wins, and its points stay counted once
                            if (answers.containsKey(questionKey)) return@withContext
                            // Check off boxes matching the saved keys
                            for (i in 0 until checkboxContainer.childCount) {
                                val cb = checkboxContainer.getChildAt(i) as? CheckBox ?: continue
                                val cbKey = cb.tag.toString()
                                // Boxes whose key is not in the saved set are explicitly
                                // unchecked, so the view matches the stored answer exactly.
                                cb.isChecked = selectedKeys.contains(cbKey)
                            }
                            // Update the answers map and points as well
                            answers[questionKey] = selectedKeys.toList()
                            // This sums up point values for the checked options
                            val pointSum = selectedKeys.sumOf { mcq.pointsMap?.get(it) ?: 0 }
                            // Example: with pointsMap {a=2, b=3} and a stored value "[a, b]", 5 is
                            // appended. A later saveAnswer removes one entry equal to 5 before
                            // adding the new total.
                            points.add(pointSum)
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only printed. The question stays usable, with no prefill.
                    e.printStackTrace()
                }
            }
        }

        // Set up navigation buttons
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            // The answer and score are recorded before goToNextQuestion runs. A failed validation
            // shows a message and does not navigate.
            if (validate()) {
                saveAnswer()
                goToNextQuestion()
            } else {
                val minSel = mcq.minSelection
                // A minimum of exactly 1 picks the singular message key; any other minimum uses
                // the general one.
                val toastVal = if (minSel == 1) "select_at_least_one_answer" else "select_at_least_minimum"

                val formattedString = LanguageManager.getTextFormatted(languageID, toastVal ,  "choose_more_elements")
                showToast(formattedString)
            }
        }
        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            goToPreviousQuestion()
        }
    }

    /**
     * Counts the checked boxes in the container. A minSelection of 0 therefore always passes.
     */
    override fun validate(): Boolean {
        val checkboxContainer = layout.findViewById<LinearLayout>(R.id.CheckboxContainer)
        var selectedCount = 0
        for (i in 0 until checkboxContainer.childCount) {
            val cb = checkboxContainer.getChildAt(i) as? CheckBox
            if (cb?.isChecked == true) selectedCount++
        }
        return selectedCount >= question.minSelection
    }

    /**
     * Collects the tags of checked boxes in view order and sums their pointsMap values, with 0 for
     * missing keys. It then swaps the old score for the new one in points.
     */
    override fun saveAnswer() {
        val checkboxContainer = layout.findViewById<LinearLayout>(R.id.CheckboxContainer)
        val selectedAnswers = mutableListOf<String?>()
        var currentScore = 0

        for (i in 0 until checkboxContainer.childCount) {
            val cb = checkboxContainer.getChildAt(i) as? CheckBox
            if (cb?.isChecked == true) {
                val key = cb.tag.toString()
                selectedAnswers.add(key)
                currentScore += question.pointsMap?.get(key) ?: 0
            }
        }
        // When the question key is null, nothing is stored and points is left untouched.
        question.question?.let {
            val prevSelected = (answers[it] as? List<*>)?.mapNotNull { key -> key?.toString() }

            // Example: a previous answer [a] worth 2 and a new answer [a, b] worth 5. One entry
            // equal to 2 is removed from points, then 5 is added. On the first save prevSelected
            // is null, so nothing is removed.
            if (prevSelected != null) {
                // Subtract previous answer's score from points
                points.remove(prevSelected.sumOf { q -> question.pointsMap?.get(q) ?: 0 })
            }

            // Save the new selected options
            answers[it] = selectedAnswers
            points.add(currentScore)
        }

    }

    /**
     * Accepts three formats: a bracketed list ("[a, b]" gives {a, b}, "[]" gives an empty set), a
     * plain list split on the first delimiter found, or a single value ("a" gives {a}). Comma is
     * checked before semicolon, so "a,b;c" yields {"a", "b;c"}.
     */
    private fun parseMultiAnswer(dbAnswer: String): Set<String> {
        val trimmed = dbAnswer.trim()
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            val inner = trimmed.substring(1, trimmed.length - 1)
            return if (inner.isBlank()) emptySet()
            else inner.split(",").map { it.trim().trim(*charArrayOf()) }.filter { it.isNotEmpty() }.toSet()
        }
        val delimiter = when {
            trimmed.contains(",") -> ","
            trimmed.contains(";") -> ";"
            else -> null
        }
        return if (delimiter != null)
            trimmed.split(delimiter).map { it.trim().trim(*charArrayOf()) }.filter { it.isNotEmpty() }.toSet()
        else setOf(trimmed.trim().trim(*charArrayOf()))
    }


    /**
     * Sets the text size as a fraction of the screen height. The pixel size is divided by
     * scaledDensity to get sp, which the system scales back to the same pixel size. Example: 2000
     * px × 0.03 = 60 px. Auto-size is switched off first so it cannot override the fixed size.
     */
    private fun setTextSizePercentOfScreenHeight(view: TextView, percentOfHeight: Float) {
        val context = view.context ?: layout.context
        val displayMetrics = context.resources.displayMetrics
        val textSizePx = displayMetrics.heightPixels * percentOfHeight
        val textSizeSp = textSizePx / displayMetrics.scaledDensity
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    }
}
