package com.pritero.test1

import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandlerStringSpinner(
    private val context: android.content.Context,
    private val answers: MutableMap<String, Any>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val showToast: (String) -> Unit,
    private val questionnaireId: String
) : QuestionHandler {
    private lateinit var question: QuestionItem.StringSpinnerQuestion
    private lateinit var layout: View

    override fun bind(layout: View, question: QuestionItem) {
        if (question !is QuestionItem.StringSpinnerQuestion) return
        this.layout = layout
        this.question = question

        val questionText = layout.findViewById<TextView>(R.id.question)
        val secondText = layout.findViewById<TextView>(R.id.textView)
        val spinner = layout.findViewById<Spinner>(R.id.string_spinner)

        // Set texts
        questionText.text = question.question?.let { LanguageManager.getText(languageID, it) } ?: ""
        secondText.text = question.textKey?.let { LanguageManager.getText(languageID, it) } ?: ""

        // Screen-based, compact sizes
        setTextSizePercentOfScreenHeight(secondText, 0.03f)
        setTextSizePercentOfScreenHeight(questionText, 0.03f)

        // Options + initial value (answers first; optional DB seed below)
        val options = buildOptionsList()
        val preselect = (question.question?.let { answers[it] } as? String)
        setupSpinner(spinner, options, preselect)

        // Seed from DB if we don't have an in-memory answer yet — ONLY set if non-blank
        val answerKey = question.question ?: question.id ?: ""
        if (answerKey.isNotBlank() && !answers.containsKey(answerKey)) {
            // Runs only when no in-memory answer exists for the key, so a value the user already
            // picked is never overwritten by the stored one. The lookup happens off the main
            // thread, and any failure is only printed, leaving the current selection in place.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val clientCode = GlobalValues.LAST_CLIENT_CODE
                    if (!clientCode.isNullOrBlank()) {
                        val dao = MyApp.database.answerDao()
                        val existing = dao.getAnswersForClient(clientCode)
                        // Stored answers are keyed as "<questionnaireId>-<question>"
                        val dbQuestionId = "$questionnaireId-${question.question}"
                        // If several stored rows share this id, the first one returned wins.
                        val dbValue = existing.firstOrNull { it.questionId == dbQuestionId }?.answerValue

                        if (!dbValue.isNullOrBlank()) { // guard: only prefill when value exists
                            // The answers map and the spinner are only touched back on the main
                            // thread, and only if no answer was picked while the query ran.
                            withContext(Dispatchers.Main) {
                                if (answers.containsKey(answerKey)) return@withContext
                                answers[answerKey] = dbValue
                                // A stored value that isn't among the options is still kept in
                                // answers, but the spinner keeps its current row.
                                val idx = options.indexOf(dbValue)
                                if (idx >= 0) spinner.setSelection(idx)
                            }
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        // Nav
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            if (validate()) {
                saveAnswer()
                goToNextQuestion()
            }
        }
        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            goToPreviousQuestion()
        }
    }

    override fun validate(): Boolean {
        val spinner = layout.findViewById<Spinner>(R.id.string_spinner)
        val selected = spinner.selectedItem as? String
        val emptyMarker = LanguageManager.getText(languageID, "choose_answer")
        // Row 0 is the "choose_answer" prompt, so picking it counts as no answer. The q11 country
        // list has no prompt row.
        if (selected.isNullOrEmpty() || selected == emptyMarker) {
            showToast(LanguageManager.getText(languageID, "select_one_answer"))
            return false
        }
        return true
    }

    override fun saveAnswer() {
        val spinner = layout.findViewById<Spinner>(R.id.string_spinner)
        val selected = spinner.selectedItem as? String
        // The Next handler calls this only after validate passes. Nothing is saved when
        // question.question is null.
        if (selected != null) {
            question.question?.let { answers[it] = selected }
        }
    }

    // --- helpers ---

    private fun buildOptionsList(): List<String> {
        // Special question id can keep dynamic list
        if (question.id == "q11") return Countries.getAllCountries(languageID)

        // Add empty marker as first row
        val emptyMarker = LanguageManager.getText(languageID, "choose_answer")
        // The prompt sits at index 0, which is the spinner's default selection, so every real
        // option is shifted by one.
        return listOf(emptyMarker) + question.options
    }

    /** Size relative to SCREEN HEIGHT, with auto-size turned off. */
    private fun setTextSizePercentOfScreenHeight(tv: TextView, percentOfHeight: Float) {
        val ctx = tv.context ?: layout.context
        val dm: DisplayMetrics = ctx.resources.displayMetrics
        // Dividing by scaledDensity cancels the sp scaling in setTextSize. For example, 2000 px ×
        // 0.03 = 60 px, / 3 = 20 sp, which renders back as 60 px whatever the font scale.
        val spByHeight = (dm.heightPixels * percentOfHeight) / dm.scaledDensity
        // Disable auto-size so the fixed size applies
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spByHeight)
    }

    /** Generic spinner with centered text + padding (applied to collapsed view & dropdown). */
    private fun <T> setupSpinner(spinner: Spinner, items: List<T>, initialSelection: T?) {
        val dm = context.resources.displayMetrics

        // Compact sizing (based on screen height)
        val textSp = spFromScreenHeight(dm, 0.0275f)   // 2.75% of screen height
        // For example, 2000 px × 0.0275 = 55 px, so textSp ≈ 18.33 at scaledDensity 3 and textPx =
        // 55. Then vPadPx = 27 and minRowPx = 121 + 54 = 175.
        val textPx = pxFromSp(dm, textSp)

        // Symmetric vertical padding
        val vPadPx = (textPx * 0.5f).toInt()          // 0.5× of text size

        // Row height with room for ascenders/descenders
        val minRowPx = (textPx * 2.2f + 2 * vPadPx).toInt()

        val adapter = object : ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items) {

            private fun styleRow(tv: TextView, isDropdown: Boolean) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
                tv.includeFontPadding = true
                tv.setLineSpacing(0f, 1.2f)

                // Vertically center; keep default horizontal alignment
                tv.gravity = (tv.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) or Gravity.CENTER_VERTICAL

                // Apply the vertical padding on the row itself
                tv.setPadding(tv.paddingLeft, vPadPx, tv.paddingRight, vPadPx)

                // Minimum row height
                tv.minHeight = minRowPx
                tv.isSingleLine = true

                if (isDropdown) {
                    // Force the row height on dropdown items
                    val lp = tv.layoutParams
                    // A positive fixed height is overwritten. Otherwise the params are replaced
                    // with list params, since dropdown rows live in a list.
                    if (lp != null && lp.height > 0) {
                        lp.height = minRowPx
                    } else {
                        tv.layoutParams = AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            minRowPx
                        )
                    }
                }
            }

            // Rows may be recycled through convertView, so the styling is reapplied on every call.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = (super.getView(position, convertView, parent) as TextView)
                styleRow(v, isDropdown = false)
                return v
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = (super.getDropDownView(position, convertView, parent) as TextView)
                styleRow(v, isDropdown = true)
                return v
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spinner.adapter = adapter
        // Keep spinner paddings consistent and the view tall enough
        spinner.setPadding(spinner.paddingLeft, vPadPx, spinner.paddingRight, vPadPx)
        spinner.minimumHeight = minRowPx
        spinner.requestLayout()

        // Restore initial selection if provided
        initialSelection?.let { sel ->
            val idx = items.indexOf(sel)
            // A value not found in items leaves the default row 0 selected.
            if (idx >= 0) spinner.setSelection(idx)
        }
    }

    // px/sp helpers
    private fun spFromScreenHeight(dm: DisplayMetrics, percent: Float): Float =
        (dm.heightPixels * percent) / dm.scaledDensity

    private fun pxFromSp(dm: DisplayMetrics, sp: Float): Int =
        (sp * dm.scaledDensity).toInt()
}
