/*
 * Drives one question screen that shows a grid with one row per symptom and one glass-image cell
 * per choice of the question's pointsMap. bind builds the header and the rows and restores choices
 * already in the shared answers map. When none of the symptoms has an answer yet, it looks up
 * stored answers for the last client code on an IO coroutine and applies them on the main thread.
 * Clicks only change selections and the highlight. The shared answers map and points list change
 * in saveAnswer, which the Next button calls once validate passes, and in that database prefill.
 * saveAnswer first takes back the sum an earlier save added to points, then adds the new sum.
 */
package com.pritero.test1

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * answers and points are shared with the caller: answers maps each symptom to its chosen pointsMap
 * key, and points receives one score sum per save or prefill.
 */
class HandlerGlassScaleQuestion(
    private val context: Context,
    private val answers: MutableMap<String, Any>,
    private val points: MutableList<Int>,
    private val languageID: String,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val showToast: (String) -> Unit,
    private val questionnaireId: String
) : QuestionHandler {

    /**
     * Set by bind; validate and saveAnswer read it, so calling either before bind throws an
     * uninitialized-property exception.
     */
    private lateinit var question: QuestionItem.GlassScaleQuestion

    // symptom key -> chosen pointsMap key
    private val selections = mutableMapOf<String, String>()
    // symptom key -> its choice cells, in pointsMap order
    private val cells = mutableMapOf<String, List<ImageView>>()

    private val glassImages = listOf(
        R.drawable.ic_glass_0, R.drawable.ic_glass_1, R.drawable.ic_glass_2,
        R.drawable.ic_glass_3, R.drawable.ic_glass_4
    )

    override fun bind(layout: View, question: QuestionItem) {
        val gsq = question as QuestionItem.GlassScaleQuestion
        this.question = gsq

        val textview = layout.findViewById<TextView>(R.id.textView)
        val questionText = layout.findViewById<TextView>(R.id.question)
        textview.text = gsq.textKey?.let { LanguageManager.getText(languageID, it) } ?: ""
        questionText.text = LanguageManager.getText(languageID, gsq.question)
        setTextSizePercentOfScreenHeight(textview, 0.03f)
        setTextSizePercentOfScreenHeight(questionText, 0.03f)

        val header = layout.findViewById<LinearLayout>(R.id.glass_header)
        val table = layout.findViewById<LinearLayout>(R.id.glass_table)
        // Clearing both views and both maps lets the same handler bind again without duplicate
        // rows or choices left over from another question.
        header.removeAllViews()
        table.removeAllViews()
        selections.clear()
        cells.clear()

        // Column order is pointsMap's key order, and the header labels, each row's cells and the
        // cells map all follow it.
        val choiceKeys = gsq.pointsMap.keys.toList()

        // Header: an empty label column, then the localized name of each choice
        header.addView(cellText("", 2f))
        choiceKeys.forEach { key ->
            header.addView(cellText(LanguageManager.getText(languageID, key), 1f).apply {
                gravity = Gravity.CENTER
            })
        }

        // Load currently selected answers
        gsq.symptoms.forEach { symptom ->
            (answers[symptom] as? String)?.takeIf { it in gsq.pointsMap }?.let { selections[symptom] = it }
        }

        // Restored answers that are not Strings or are not pointsMap keys were skipped above, so
        // those rows start with no choice.
        gsq.symptoms.forEachIndexed { row, symptom ->
            val rowView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, dp(6))
            }
            // When symptomTextKeys is shorter than symptoms, the symptom key itself is looked up
            // as the label text.
            val labelKey = gsq.symptomTextKeys.getOrNull(row) ?: symptom
            rowView.addView(cellText(LanguageManager.getText(languageID, labelKey), 2f))

            val rowCells = choiceKeys.mapIndexed { i, key ->
                ImageView(context).apply {
                    // With seven choices, for example, columns 5 and 6 both show ic_glass_4.
                    setImageResource(glassImages[minOf(i, glassImages.size - 1)])
                    contentDescription = key
                    // markRow compares this tag with the selected key to find the chosen cell.
                    tag = key
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    // Zero width with weight 1 splits the row evenly among the cells, while the
                    // label's weight 2 makes it twice as wide as one cell.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    // A click changes only selections and the highlight; answers and points wait
                    // for saveAnswer.
                    setOnClickListener {
                        selections[symptom] = key
                        markRow(symptom)
                    }
                }
            }
            rowCells.forEach { rowView.addView(it) }
            cells[symptom] = rowCells
            table.addView(rowView)
            // Marking right after the row is built shows a restored choice at once.
            markRow(symptom)
        }

        // Prefill from the database when no answer is stored yet
        if (gsq.symptoms.isNotEmpty() && gsq.symptoms.none { answers.containsKey(it) }) {
            // The query runs on the IO dispatcher, and every view and map change is made later
            // inside withContext(Dispatchers.Main).
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val clientCode = GlobalValues.LAST_CLIENT_CODE
                    // Without a client code there is nothing to look up, so the screen keeps its
                    // empty rows.
                    if (clientCode.isNullOrBlank()) return@launch
                    val stored = MyApp.database.answerDao().getAnswersForClient(clientCode)
                    // Stored rows match by questionId "<questionnaireId>-<symptom>", for example
                    // "questionnaire_2_rhs-nervous"; stored values that are not pointsMap keys are
                    // dropped.
                    val found = gsq.symptoms.mapNotNull { symptom ->
                        stored.find { it.questionId == "$questionnaireId-$symptom" }?.answerValue
                            ?.takeIf { it in gsq.pointsMap }?.let { symptom to it }
                    }
                    if (found.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            // A choice made while the query ran wins over the stored one
                            if (gsq.symptoms.any { answers.containsKey(it) }) return@withContext
                            // With pointsMap {"none":0, "mild":1, "severe":2} and found [(a,
                            // mild), (b, severe)], this adds 3 to points, and a later saveAnswer
                            // sees both answers and removes that 3 before adding its own sum.
                            found.forEach { (symptom, key) ->
                                selections[symptom] = key
                                answers[symptom] = key
                                markRow(symptom)
                            }
                            // Update points as well, so a later save replaces them
                            points.add(found.sumOf { gsq.pointsMap[it.second] ?: 0 })
                        }
                    }
                } catch (e: Exception) {
                    // If the query fails, the trace is printed and the rows stay without a
                    // prefill.
                    e.printStackTrace()
                }
            }
        }

        // Set up navigation buttons
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            // Saving and moving on happen only when every symptom row has a choice; otherwise a
            // localized toast asks for one.
            if (validate()) {
                saveAnswer()
                onNext()
            } else {
                showToast(LanguageManager.getText(languageID, "select_one_answer"))
            }
        }
        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            // Going back does not save, so choices made on this visit never reach answers.
            onPrevious()
        }
    }

    override fun validate(): Boolean {
        // True for a question without symptoms.
        return question.symptoms.all { selections.containsKey(it) }
    }

    override fun saveAnswer() {
        // Subtract what an earlier visit of this screen added
        val previous = question.symptoms.mapNotNull { answers[it] as? String }
        // The previous sum is taken from answers before they are overwritten below. For example,
        // if an earlier save added 3 and the new choices score 5, the first entry equal to 3 is
        // removed and 5 is added.
        if (previous.isNotEmpty()) {
            points.remove(previous.sumOf { question.pointsMap[it] ?: 0 })
        }

        var currentScore = 0
        question.symptoms.forEach { symptom ->
            val key = selections[symptom] ?: return@forEach
            answers[symptom] = key
            currentScore += question.pointsMap[key] ?: 0
        }
        // A score of 0 is still added as its own entry.
        points.add(currentScore)
    }

    /**
     * With no selection for the symptom, no tag equals null, so every cell in the row is cleared.
     */
    private fun markRow(symptom: String) {
        val chosen = selections[symptom]
        cells[symptom]?.forEach { cell ->
            val isChosen = cell.tag == chosen
            cell.isSelected = isChosen
            cell.setBackgroundColor(if (isChosen) Color.parseColor("#8C79F2") else Color.TRANSPARENT)
        }
    }

    /**
     * Label cells use a fixed 14sp text size, and their weight decides their share of the row
     * width.
     */
    private fun cellText(text: String, weight: Float) = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight)
    }

    /**
     * Truncates, so 6dp at density 2.625 gives 15px rather than 15.75.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    private fun setTextSizePercentOfScreenHeight(view: TextView, percentOfHeight: Float) {
        val displayMetrics = view.context.resources.displayMetrics
        // On a 2000px-tall screen, 0.03 gives 60px; divided by a scaledDensity of 3 that is 20sp,
        // which setTextSize turns back into 60px.
        val textSizePx = displayMetrics.heightPixels * percentOfHeight
        val textSizeSp = textSizePx / displayMetrics.scaledDensity
        // Auto-sizing is switched off so it cannot override the fixed size set below.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    }
}
