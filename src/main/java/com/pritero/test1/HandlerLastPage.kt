/*
 * Fills the last questionnaire page with texts from LanguageManager and sizes its text to the
 * screen height. The finish button saves the answers, stores a points total and the client code in
 * GlobalValues, then calls MainActivity.finishQuestionnaire or falls back to goToNextQuestion.
 * bind must run first because it sets layout and currentQuestion, which the other helpers read.
 * The loader stays visible and both buttons stay disabled until the save and the minimum wait are
 * over; they are restored on the main thread.
 */
package com.pritero.test1

import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandlerLastPage(
    private val answers: Map<String, Any>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val saveAnswersToDatabase: suspend (Map<String, Any>) -> Unit

) : QuestionHandler {

    private lateinit var layout: View
    private lateinit var currentQuestion: QuestionItem.LastPage
    /**
     * Lower bound on how long the loader shows. For example, a save taking 500 ms gets an extra
     * 1500 ms delay.
     */
    private val minLoadingTimeMs = 2000L // Minimum loading duration in milliseconds

    override fun bind(layout: View, question: QuestionItem) {
        this.layout = layout
        // The cast throws ClassCastException if this handler is bound to any other question type.
        this.currentQuestion = question as QuestionItem.LastPage

        val heading = layout.findViewById<TextView>(R.id.textView)
        val questionText = layout.findViewById<TextView>(R.id.question)
        val prevBtn = layout.findViewById<MaterialButton>(R.id.Qprev)
        val finishBtn = layout.findViewById<MaterialButton>(R.id.Qfinish)

        heading.text = LanguageManager.getText(languageID, currentQuestion.textKey)
        questionText.text = Html.fromHtml(LanguageManager.getText(languageID, currentQuestion.question), Html.FROM_HTML_MODE_LEGACY)

        finishBtn.text = LanguageManager.getText(languageID, "save")

        finishBtn.isAllCaps = false
        applyResponsiveTextSizing(finishBtn)

        setTextSizePercentOfScreenHeight(heading, 0.03f)
        setTextSizePercentOfScreenHeight(questionText, 0.03f)

        prevBtn.setOnClickListener { goToPreviousQuestion() }

        finishBtn.setOnClickListener {
            showLoading(true)

            // Runs on the IO dispatcher so the save does not block the UI thread; the buttons were
            // disabled just before, so a second tap cannot start a second save. The screen's
            // lifecycle owns it, so closing or rotating the activity cancels the wait and nothing
            // is finished on a destroyed activity; the save runs in its own scope and completes.
            layout.findViewTreeLifecycleOwner()!!.lifecycleScope.launch(Dispatchers.IO) {
                // The clock starts before the save, so the save's own duration counts toward the
                // minimum wait.
                val startTime = System.currentTimeMillis()
                saveAnswersToDatabase(answers) // Save answers first

                // Save the integration index
                GlobalValues.INTEGRATION_INDEX = sumPoints()

                // Only a String value updates both client-code globals. A missing or non-string
                // entry leaves their earlier values in place.
                val clientCode = answers["client_code"] as? String
                if (clientCode != null) {
                    GlobalValues.LAST_CLIENT_CODE = clientCode
                    GlobalValues.LOADED_CLIENT_CODE = clientCode
                }

                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed < minLoadingTimeMs) {
                    delay(minLoadingTimeMs - elapsed)
                }

                // Views are touched only here, on the main thread, because the coroutine runs on
                // IO.
                withContext(Dispatchers.Main) {
                    showLoading(false)

                    // The check is on the context's own type, so a wrapped context takes the
                    // fallback branch.
                    if (layout.context is MainActivity) {
                        (layout.context as MainActivity).finishQuestionnaire()
                    } else {
                        goToNextQuestion() // fallback
                    }
                }
            }
        }
    }

    private fun applyResponsiveTextSizing(btn: MaterialButton) {
        val dm = btn.resources.displayMetrics
        // Example: a 2000 px tall screen with scaledDensity 2.5 gives max 56/2.5 = 22.4 and min
        // 36/2.5 = 14.4. These truncate to 22 sp and 14 sp, which are auto-sized in 1 sp steps.
        val maxSp = (dm.heightPixels * 0.028f / dm.scaledDensity)
        val minSp = (dm.heightPixels * 0.018f / dm.scaledDensity)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            btn, minSp.toInt(), maxSp.toInt(), 1, TypedValue.COMPLEX_UNIT_SP
        )
        btn.isSingleLine = true
        btn.maxLines = 1
        btn.isAllCaps = false
        // Posting waits for layout so that height is known. A 100 px tall button gets 18 px
        // horizontal and 12 px vertical padding.
        btn.post {
            val h = (btn.height * 0.18f).toInt()
            val v = (btn.height * 0.12f).toInt()
            btn.setPadding(h, v, h, v)
        }
    }

    private fun setTextSizePercentOfScreenHeight(view: TextView, percentOfHeight: Float) {
        val dm = (view.context ?: layout.context).resources.displayMetrics

        val screenHeight = dm.heightPixels
        val textSizePx = screenHeight * percentOfHeight
        val textSizeSp = textSizePx / dm.scaledDensity

        // Auto-sizing is switched off so it cannot override the fixed size set next. For example,
        // 0.03 of 2000 px is 60 px, which is 24 sp at scaledDensity 2.5.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    }

    // Sums all integer answers stored under keys ending in "_points"
    private fun sumPoints(): Int {
        // Non-Int values are dropped silently. For example, {"a_points": 3, "b_points": "4", "c":
        // 5} sums to 3.
        return answers.filterKeys { it.endsWith("_points") }
            .values.mapNotNull { it as? Int }
            .sum()
    }

    private fun showLoading(show: Boolean) {
        // The lookups are nullable, so a layout missing any of these views just skips that view.
        val loader = layout.findViewById<ProgressBar?>(R.id.progressBar)
        val finishBtn = layout.findViewById<Button?>(R.id.Qfinish)
        val prevBtn = layout.findViewById<Button?>(R.id.Qprev)

        loader?.visibility = if (show) View.VISIBLE else View.GONE
        finishBtn?.isEnabled = !show
        prevBtn?.isEnabled = !show
    }

    /**
     * This page collects no input, so there is nothing to store and validation always passes.
     */
    override fun saveAnswer() {}
    override fun validate(): Boolean = true
}
