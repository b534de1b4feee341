/*
 * Shows a question whose answer is a number picked from a spinner, stores the pick as a string in
 * the shared answers map and decides where Next leads. bind must run first, because validate and
 * saveAnswer read the lateinit layout and question that only bind sets. The spinner list is a
 * localized hint followed by either the question's numeric range or its option values. A value
 * already in the map is restored at once; otherwise a stored database answer is looked up on an IO
 * coroutine and applied on the main thread. Next validates, saves and then follows the picked
 * option's nextQuestionId, falling back to plain sequential navigation.
 */
package com.pritero.test1

import android.content.Context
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

import androidx.core.widget.TextViewCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandlerValueSpinner(
    private val context: Context,
    private val answers: MutableMap<String, Any>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val goToQuestionById: (String) -> Unit,
    private val showToast: (String) -> Unit,
    private val questionnaireId: String
) : QuestionHandler {

    /**
     * Set only in bind; calling validate or saveAnswer before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var question: QuestionItem.ValueSpinnerQuestion
    private lateinit var layout: View

    override fun bind(layout: View, question: QuestionItem) {
        // Other question types return here without touching the layout or the previous state.
        if (question !is QuestionItem.ValueSpinnerQuestion) return
        this.layout = layout
        this.question = question

        val questionTextView: TextView = layout.findViewById(R.id.question)
        val textViewText: TextView = layout.findViewById(R.id.textView)
        val valueSpinner: Spinner = layout.findViewById(R.id.value_spinner)

        // Question + localized text
        questionTextView.text = question.question?.let { LanguageManager.getText(languageID, it) } ?: ""
        textViewText.text = question.textKey?.let { LanguageManager.getText(languageID, it) } ?: ""

        // Responsive text sizes
        setTextSizePercentOfScreenHeight(textViewText, 0.03f)
        setTextSizePercentOfScreenHeight(questionTextView, 0.03f)

        // Build items
        val baseItems = listOf(LanguageManager.getText(languageID, "choose_answer"))
        // A range takes precedence over options, but options are still used for branching on Next.
        // Example: min 1, max 3 gives "1","2","3", so items becomes [hint,"1","2","3"] and each
        // value sits one index after its position.
        val valueItems: List<String> = when {
            question.range != null -> (question.range.min..question.range.max).map { it.toString() }
            else -> question.options.map { it.value.toString() }
        }
        val items = baseItems + valueItems

        // Restore from in-memory map
        val savedString: String? = question.question?.let { answers[it] as? String }
        setupSpinner(valueSpinner, items, savedString)

        // Prefill from DB if no saved value yet
        val id = question.question ?: question.id ?: ""
        if (id.isNotBlank() && !answers.containsKey(id)) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val clientCode = GlobalValues.LAST_CLIENT_CODE
                    if (clientCode.isNullOrBlank()) return@launch
                    val db = MyApp.database
                    val rows = db.answerDao().getAnswersForClient(clientCode)
                    // Stored rows are keyed as "<questionnaireId>-<question>". The in-memory key
                    // is `id`, which can fall back to question.id.
                    val storedId = "$questionnaireId-${question.question}"
                    // The first row with the matching key wins.
                    val stored = rows.find { it.questionId == storedId }?.answerValue
                    if (!stored.isNullOrBlank()) {
                        // The map and the spinner are touched on the main thread, not on the IO
                        // thread that read the database, and only if no value was picked meanwhile.
                        withContext(Dispatchers.Main) {
                            if (answers.containsKey(id)) return@withContext
                            // The stored value goes into the map even when it is not in items; the
                            // spinner then stays on the hint.
                            answers[id] = stored
                            // Only set if it exists in this spinner’s list
                            val idx = items.indexOf(stored)
                            if (idx >= 0) valueSpinner.setSelection(idx)
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only printed, so the spinner keeps whatever bind gave it.
                    e.printStackTrace()
                }
            }
        }

        // Navigation
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            if (validate()) {
                // Saving comes before navigation, so the next screen already sees this answer in
                // the map.
                saveAnswer()
                val selected = valueSpinner.selectedItem as? String
                // The hint or any non-numeric text yields null, which turns off branching.
                val selectedNum = selected?.toIntOrNull()

                // Example: options 1 and 2, where 2 has nextQuestionId "q7". Picking "2" jumps to
                // q7, while picking "1" with no target, or "3" from a range with no matching
                // option, goes to the next question.
                val nextId = question.options
                    .takeIf { it.isNotEmpty() && selectedNum != null }
                    ?.firstOrNull { it.value == selectedNum }
                    ?.nextQuestionId

                if (!nextId.isNullOrEmpty()) goToQuestionById(nextId) else goToNextQuestion()
            }
        }
        layout.findViewById<Button>(R.id.Qprev).setOnClickListener { goToPreviousQuestion() }
    }

    override fun validate(): Boolean {
        val valueSpinner: Spinner = layout.findViewById(R.id.value_spinner)
        val selected = valueSpinner.selectedItem as? String
        val chooseHint = LanguageManager.getText(languageID, "choose_answer")
        // Index 0 holds the hint, so only entries from the value list pass; a null selection fails
        // as well.
        val isValid = selected != null && selected != chooseHint
        if (!isValid) {
            showToast(LanguageManager.getText(languageID, "select_one_answer"))
        }
        return isValid
    }

    override fun saveAnswer() {
        val valueSpinner: Spinner = layout.findViewById(R.id.value_spinner)
        val selected = valueSpinner.selectedItem as? String
        if (selected != null) {
            // Nothing is stored when question.question is null, even though the prefill can fall
            // back to question.id.
            question.question?.let { answers[it] = selected }
        }
    }

    // ---------- Helpers ----------

    private fun setTextSizePercentOfScreenHeight(textView: TextView, percentOfHeight: Float) {
        val ctx = textView.context ?: layout.context
        val dm = ctx.resources.displayMetrics
        // Example: heightPixels 2000 at 0.03 is 60 px; with scaledDensity 3 that is 20 sp, which
        // renders back to 60 px, so the size stays at 3% of the screen height whatever the font
        // scale.
        val desiredTextSizeSp = dm.heightPixels * percentOfHeight / dm.scaledDensity

        // Disable auto-sizing, then set precise size
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredTextSizeSp)
    }

    private fun <T> setupSpinner(spinner: Spinner, items: List<T>, selected: T?) {
        val dm = context.resources.displayMetrics
        val textSp = spFromScreenHeight(dm, percent = 0.0275f)
        val textPx = pxFromSp(dm, textSp)

        val vPadPx = (textPx * 0.5f).toInt()
        // Example: height 2000 and scaledDensity 3 give 18.33 sp and textPx 54, so vPadPx is 27
        // and minRowPx is 54 + 118.8 = 172.8, truncated to 172.
        val minRowPx = (vPadPx * 2 + (textPx * 2.2f)).toInt() // row height from text size plus vertical padding

        val adapter = object : ArrayAdapter<T>(
            context,
            android.R.layout.simple_spinner_item,
            items
        ) {
            private fun styleRow(tv: TextView, forDropdown: Boolean) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
                tv.includeFontPadding = true
                tv.setLineSpacing(0f, 1.2f) // modest spacing
                // Replaces only the vertical gravity and keeps the row's horizontal alignment.
                tv.gravity = Gravity.CENTER_VERTICAL or (tv.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
                tv.setPadding(tv.paddingLeft, vPadPx, tv.paddingRight, vPadPx)
                tv.minHeight = minRowPx
                tv.isSingleLine = true  // keep rows to one line
                if (forDropdown) {
                    // Dropdown rows — give a fixed height so list stays tidy
                    val lp = tv.layoutParams
                    // A positive fixed height is overwritten in place; match_parent, wrap_content
                    // or absent params are replaced with list params.
                    if (lp != null && lp.height > 0) {
                        lp.height = minRowPx
                    } else {
                        tv.layoutParams = AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            minRowPx
                        )
                    }
                }
            }

            override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
                // The cast relies on the platform simple_spinner_item layout having a TextView as
                // its root; getDropDownView relies on the same for the dropdown layout.
                val tv = super.getView(position, convertView, parent) as TextView
                styleRow(tv, forDropdown = false)
                return tv
            }

            override fun getDropDownView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
                val tv = super.getDropDownView(position, convertView, parent) as TextView
                styleRow(tv, forDropdown = true)
                return tv
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spinner.adapter = adapter
        spinner.setPadding(spinner.paddingLeft, vPadPx, spinner.paddingRight, vPadPx)
        spinner.minimumHeight = minRowPx
        spinner.requestLayout() // ensure row gets measured/expanded

        // Restore selection
        selected?.let { s ->
            val idx = items.indexOf(s)
            // Matching uses equals, and a value missing from the list leaves the spinner on the
            // hint at index 0.
            if (idx >= 0) spinner.setSelection(idx)
        }
    }

    /**
     * Same formula as in setTextSizePercentOfScreenHeight; pxFromSp reverses it, truncating to
     * whole pixels.
     */
    private fun spFromScreenHeight(dm: DisplayMetrics, percent: Float): Float =
        dm.heightPixels * percent / dm.scaledDensity

    private fun pxFromSp(dm: DisplayMetrics, sp: Float): Int =
        (sp * dm.scaledDensity).toInt()
}
