/*
 * Shows one single-choice question as a group of radio buttons and records the chosen option key
 * and its points into the answers map and points list it is given. bind must run first, because it
 * sets the layout and question that validate and saveAnswer read. A choice is first restored from
 * the answers map; if none is there, the stored answer for the current client is loaded from the
 * database on a background thread and applied on the main thread. The next button validates and
 * saves, then goes to the chosen option's nextQuestionId or, without one, to the following
 * question.
 */
package com.pritero.test1

import android.content.Context
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * answers and points are changed in place, so the caller sees every recorded answer and its
 * points.
 */
class HandlerRadioQuestion(
    private val context: Context,
    internal val answers: MutableMap<String, Any>,
    internal val points: MutableList<Int>,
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
    private lateinit var question: QuestionItem.RadioQuestion
    private lateinit var layout: View

    override fun bind(layout: View, question: QuestionItem) {
        this.layout = layout
        // Any other QuestionItem type makes this cast throw ClassCastException.
        this.question = question as QuestionItem.RadioQuestion

        val radioGroup = layout.findViewById<RadioGroup>(R.id.RadioGroup)
        val questionKey = layout.findViewById<TextView>(R.id.textView)
        val questionTextView = layout.findViewById<TextView>(R.id.question)

        val localizedQuestion = this.question.textKey?.let { LanguageManager.getText(languageID, it) } ?: ""
        questionKey.text = localizedQuestion

        questionTextView.text = this.question.question?.let {
            Html.fromHtml(LanguageManager.getText(languageID, it), Html.FROM_HTML_MODE_LEGACY)
        } ?: ""

        setTextSizePercentOfScreenHeight(questionKey, 0.03f)
        setTextSizePercentOfScreenHeight(questionTextView, 0.03f)

        // Clearing first keeps a rebind of the same layout from adding a second set of buttons.
        radioGroup.removeAllViews()
        this.question.options.forEach { option ->
            val radioButton = RadioButton(context).apply {
                text = LanguageManager.getText(languageID, option.key)
                // The option key in the tag is what restorePreviousAnswer, the database load and
                // saveAnswer all match against.
                tag = option.key
                setTextSizePercentOfScreenHeight(this, 0.025f)
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Converts 16dp to pixels rounded to nearest, for example density 2.75 gives
                    // 44.5, which becomes 44.
                    setMargins(0, 0, 0, (16 * context.resources.displayMetrics.density + 0.5f).toInt())
                }
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }
            radioGroup.addView(radioButton)
        }

// Restore answer from memory, otherwise load saved answer from DB
        restorePreviousAnswer(radioGroup)
        // Falls back to the id when there is no question key, and to an empty string, which skips
        // the database load.
        val qKey = this.question.question ?: this.question.id ?: ""

        // Only queries the database when this question has no answer in memory yet.
        if (qKey.isNotBlank() && !answers.containsKey(qKey)) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val clientCode = GlobalValues.LAST_CLIENT_CODE
                    if (clientCode.isNullOrBlank()) return@launch

                    val saved = MyApp.database.answerDao()
                        .getAnswersForClient(clientCode)
                        .firstOrNull {
                            // Stored answers are keyed by questionnaireId and the question text
                            // key joined by a dash, for example "intake" and "q1" give "intake-q1".
                            it.questionId == "${questionnaireId}-${question.question}"
                        }?.answerValue

                    // A blank or missing stored value leaves the group unchecked and records
                    // nothing.
                    if (!saved.isNullOrBlank()) {
                        withContext(Dispatchers.Main) {
                            // Checked again on the main thread because a click may have stored an
                            // answer while the query ran; that answer and its points stay.
                            if (answers.containsKey(qKey)) return@withContext

                            // Update UI selection
                            for (i in 0 until radioGroup.childCount) {
                                val radio = radioGroup.getChildAt(i) as RadioButton
                                if (radio.tag == saved) {
                                    radio.isChecked = true
                                    break
                                }
                            }

                            // Update answers and points
                            answers[qKey] = saved
                            // An option missing from pointsMap, or a null pointsMap, counts as 0
                            // points.
                            val newPoints = question.pointsMap?.get(saved) ?: 0
                            points.add(newPoints)
                        }
                    }
                } catch (e: Exception) {
                    // Any database or lookup failure is only printed, leaving the question
                    // unanswered.
                    e.printStackTrace()
                }
            }
        }



        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            if (validate()) {
                saveAnswer()

                // Get selected RadioButton tag
                val selectedId = radioGroup.checkedRadioButtonId
                // RadioGroup gives each added child without an id a generated one, so the checked
                // id finds the button created in bind.
                val selectedTag = layout.findViewById<RadioButton>(selectedId).tag.toString()



// Find the selected option by matching tag against options' keys
                val selectedOption = question.options.firstOrNull { it.key == selectedTag }

                // For example, an option with nextQuestionId "q7" jumps to q7, while a null or
                // empty value moves on in order.
                val nextId = selectedOption?.nextQuestionId
                if (!nextId.isNullOrEmpty()) {
                    goToQuestionById(nextId)
                } else {
                    goToNextQuestion()
                }




            } else {
                showToast(LanguageManager.getText(languageID, "select_one_answer"))
            }
        }

        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            goToPreviousQuestion()
        }
    }

    private fun setTextSizePercentOfScreenHeight(view: TextView, percentOfHeight: Float) {
        val context = view.context ?: layout.context // fallback if view has no context
        val displayMetrics = context.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        // Converts a share of screen height to sp, for example 2000px times 0.03 is 60px, divided
        // by scaledDensity 3 gives 20sp.
        val textSize = (screenHeight * percentOfHeight) / displayMetrics.scaledDensity

        // Auto-sizing is turned off so that it cannot replace the fixed size set next.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }

    private fun restorePreviousAnswer(radioGroup: RadioGroup) {
        val key = question.question ?: return
        // A missing or non-String stored value leaves all buttons unchecked.
        val prevValue = answers[key] as? String ?: return

        for (i in 0 until radioGroup.childCount) {
            val radio = radioGroup.getChildAt(i) as RadioButton
            if (radio.tag == prevValue) {
                radio.isChecked = true
                break
            }
        }


    }

    override fun validate(): Boolean {
        // checkedRadioButtonId is -1 while no button is checked.
        return layout.findViewById<RadioGroup>(R.id.RadioGroup).checkedRadioButtonId != -1
    }

    override fun saveAnswer() {
        val selectedId = layout.findViewById<RadioGroup>(R.id.RadioGroup).checkedRadioButtonId
        val radio = layout.findViewById<RadioButton>(selectedId)
        val answerKey = radio.tag.toString()

        val key = question.question ?: return

// Remove points of the previous answer
        val previousAnswer = answers[key] as? String
        // With no previous answer the value removed is 0.
        val prevPoints = previousAnswer?.let { question.pointsMap?.get(it) ?: 0 } ?: 0
        // remove drops the first entry equal to this value, for example removing 3 from [3, 5]
        // leaves [5], so an equal score from another question can be the one taken out.
        points.remove(prevPoints)

// Save new answer and points
        answers[key] = answerKey
        // Adds the new option's points, 0 if it has none, so resaving the same choice removes and
        // re-adds the same value.
        val currentPoints = question.pointsMap?.get(answerKey) ?: 0
        points.add(currentPoints)

    }

}
