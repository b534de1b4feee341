/*
 * Runs a questionnaire date question whose answer is picked with three spinners for day, month and
 * year. bind must run first: it keeps the layout and question, finds the spinners, sizes the texts
 * from the screen height, fills the spinners and preselects a date taken from the shared answers
 * map or from today. When the map has no answer yet, it may load a stored answer from the database
 * on an IO coroutine and apply it on the main thread. The Next button runs validate and then
 * saveAnswer, which both rebuild a "yyyy-MM-dd" string from the current selections; saveAnswer
 * writes it into the answers map, and parseSavedDate reads such strings back.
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * answers is shared with the other handlers and holds each answered question under its key; this
 * handler stores dates there as "yyyy-MM-dd" text and reads other keys from it for the date
 * limits.
 */
class HandlerDateSpinner(
    private val context: Context,
    private val answers: MutableMap<String, Any>,
    private val languageID: String,
    private val goToNextQuestion: () -> Unit,
    private val goToPreviousQuestion: () -> Unit,
    private val showToast: (String) -> Unit,
    private val questionnaireId: String,
) : QuestionHandler {

    /**
     * These are set only by bind and initViews, so calling validate or saveAnswer before bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var layout: View
    private lateinit var question: QuestionItem.DateSpinnerQuestion
    private lateinit var spinnerDay: Spinner
    private lateinit var spinnerMonth: Spinner
    private lateinit var spinnerYear: Spinner

    override fun bind(layout: View, question: QuestionItem) {
        // Any other question type is ignored and leaves every field unset.
        if (question !is QuestionItem.DateSpinnerQuestion ) return

        this.layout = layout
        this.question = question

        initViews()

        val questionText = layout.findViewById<TextView>(R.id.question)
        val textView = layout.findViewById<TextView>(R.id.textView)

        val spinnerDayLabel = layout.findViewById<TextView>(R.id.date_spinner_day)
        val spinnerMonthLabel = layout.findViewById<TextView>(R.id.date_spinner_month)
        val spinnerYearLabel = layout.findViewById<TextView>(R.id.date_spinner_year)

        questionText.text = question.question?.let { LanguageManager.getText(languageID, it) } ?: ""
        textView.text = question.textKey?.let { LanguageManager.getText(languageID, it) } ?: ""

        // Sizes are fractions of the screen height: 3% for the question texts and 2.5% for the
        // spinner labels.
        setTextSizePercentOfScreenHeight(textView, 0.03f)
        setTextSizePercentOfScreenHeight(questionText, 0.03f)
        setTextSizePercentOfScreenHeight(spinnerDayLabel, 0.025f)
        setTextSizePercentOfScreenHeight(spinnerMonthLabel, 0.025f)
        setTextSizePercentOfScreenHeight(spinnerYearLabel, 0.025f)

        // A saved "1985-07-04" gives year 1985, month index 6 and day 4; a missing or malformed
        // answer gives nulls, and each null field falls back to today below.
        val (savedYear, savedMonth, savedDay) = question.question?.let {
            parseSavedDate(answers[it] as? String)
        } ?: Triple(null, null, null)

        val dayList = (1..31).toList()
        val monthList = Months.getAllMonths(languageID)
        // Years run from MAX_VALUE_YEAR + 1 down to 1900, newest first.
        val yearList = (1900..MAX_VALUE_YEAR + 1).toList().reversed()

        val calendar = Calendar.getInstance()

        val currentDay = savedDay ?: calendar.get(Calendar.DAY_OF_MONTH)

        // The month is a zero-based index, as Calendar.MONTH is, so both can index monthList
        // directly; a saved month outside the list falls back to the current month.
        val currentMonth =
            savedMonth
                ?.takeIf { it in monthList.indices }
                ?.let { monthList[it] }
                ?: monthList[calendar.get(Calendar.MONTH)]

        // A year not in yearList is ignored by setupSpinner, which leaves the spinner on its first
        // entry.
        val currentYear = savedYear ?: calendar.get(Calendar.YEAR)

        setupSpinner(spinnerDay, dayList, currentDay)

        setupSpinner(spinnerMonth, monthList, currentMonth)

        setupSpinner(spinnerYear, yearList, currentYear)

        // ================= DATABASE ANSWER PREFILL =================

        val qKey = question.question ?: question.id ?: ""

        // The database is read only when the map has no answer for this key, so an answer given
        // during this session wins over the stored one.
        if (qKey.isNotBlank() && !answers.containsKey(qKey)) {

            CoroutineScope(Dispatchers.IO).launch {

                try {

                    val clientCode = GlobalValues.LAST_CLIENT_CODE

                    if (!clientCode.isNullOrBlank()) {

                        val answerDao = MyApp.database.answerDao()

                        val clientAnswers = answerDao.getAnswersForClient(clientCode)

                        val savedAnswer =
                            clientAnswers.firstOrNull {
                                // Stored question ids carry the questionnaire prefix, so the
                                // stored id is "$questionnaireId-" followed by the question.
                                it.questionId == "$questionnaireId-${question.question}"
                            }?.answerValue

                        if (!savedAnswer.isNullOrBlank()) {

                            // The answer map and the spinners are touched only on the main thread.
                            // The spinners already show their defaults, so a stored answer
                            // replaces that selection once the query returns, unless an answer was
                            // saved while the query ran.
                            withContext(Dispatchers.Main) {

                                if (answers.containsKey(qKey)) return@withContext

                                answers[qKey] = savedAnswer

                                val (year, month, day) = parseSavedDate(savedAnswer)

                                year?.let {

                                    val index = yearList.indexOf(it)

                                    if (index >= 0) {
                                        spinnerYear.setSelection(index)
                                    }
                                }

                                month
                                    ?.takeIf { it in monthList.indices }
                                    ?.let {

                                        val selectedMonth = monthList[it]

                                        val index =
                                            monthList.indexOf(selectedMonth)

                                        if (index >= 0) {
                                            spinnerMonth.setSelection(index)
                                        }
                                    }

                                day?.let {

                                    val index = dayList.indexOf(it)

                                    if (index >= 0) {
                                        spinnerDay.setSelection(index)
                                    }
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    // Any failure in the query or in applying the result is printed, and the
                    // spinners keep the selection they already show.
                    e.printStackTrace()
                }
            }
        }

        // The answer is saved and the screen advances only when validate passes; on failure
        // validate has already shown a message.
        layout.findViewById<Button>(R.id.Qnext).setOnClickListener {
            if (validate()) {
                saveAnswer()
                goToNextQuestion()
            }
        }

        layout.findViewById<Button>(R.id.Qprev).setOnClickListener {
            goToPreviousQuestion( )
        }
    }

    private fun initViews() {
        spinnerDay = layout.findViewById(R.id.spinner_value_day)
        spinnerMonth = layout.findViewById(R.id.spinner_value_month)
        spinnerYear = layout.findViewById(R.id.spinner_value_year)
    }

    override fun validate(): Boolean {

        // Day 5 becomes "05"; the month's position in the list plus one gives its number, so index
        // 1 becomes "02", and the date string is then like "2001-02-05".
        val day = spinnerDay.selectedItem.toString().padStart(2, '0')
        val month = spinnerMonth.selectedItem as Month
        val year = spinnerYear.selectedItem.toString()

        val monthNum =
            (Months.getAllMonths(languageID).indexOf(month) + 1)
                .toString().padStart(2, '0')

        val inputDate = parseDate("$year-$monthNum-$day")

        // Parsing is lenient, so a day the month lacks rolls over: 31 February becomes 2 or 3
        // March. Such a date is refused.
        if (Calendar.getInstance().apply { time = inputDate }.get(Calendar.DAY_OF_MONTH) != day.toInt()) {
            showToast(LanguageManager.getText(languageID, "invalid_date"))
            return false
        }

        // notBefore names another answer's key; when that answer is absent or not a string, the
        // lower limit is skipped.
        val minDateKey = question.constraints?.notBefore

        if (minDateKey != null) {

            val minStr = answers[minDateKey] as? String
            val minDate = minStr?.let { parseDate(it) }

            // before is strict, so a date equal to the limit is accepted.
            if (minDate != null && inputDate.before(minDate)) {

                val msg = LanguageManager.getText(languageID, "date_after")
                val laymsg = LanguageManager.getText(languageID, "lay")

                showToast("$msg $minStr $laymsg")

                return false
            }
        }

        // notAfter is either the word "today" or another answer's key.
        val maxDateKey = question.constraints?.notAfter

        if (maxDateKey != null) {

            val maxDate =
                if (maxDateKey == "today") {

                    // The current moment includes the time of day while the input is parsed to
                    // midnight, so today's date still passes.
                    Date()

                } else {

                    val maxStr = answers[maxDateKey] as? String

                    maxStr?.let { parseDate(it) }
                }

            if (maxDate != null && inputDate.after(maxDate)) {

                val msg = LanguageManager.getText(languageID, "date_before")
                val laymsg = LanguageManager.getText(languageID, "lay")

                showToast("$msg ${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(maxDate)} $laymsg")

                return false
            }
        }

        return true
    }

    /**
     * The date is built the same way as in validate; nothing is saved when the question has no
     * question key.
     */
    override fun saveAnswer() {
        val day = spinnerDay.selectedItem.toString().padStart(2, '0')
        val month = spinnerMonth.selectedItem as Month
        val year = spinnerYear.selectedItem.toString()

        val monthNum = (Months.getAllMonths(languageID).indexOf(month) + 1)
            .toString().padStart(2, '0')

        question.question?.let { answers[it] = "$year-$monthNum-$day" }
    }

    /**
     * "2020-12-31" gives (2020, 11, 31) with the month made zero-based; text without exactly three
     * dash-separated parts gives all nulls, and a non-numeric part gives null for that field only.
     */
    fun parseSavedDate(dateString: String?): Triple<Int?, Int?, Int?> {
        if (dateString.isNullOrBlank()) return Triple(null, null, null)
        val parts = dateString.split("-")
        if (parts.size != 3) return Triple(null, null, null)
        return Triple(parts[0].toIntOrNull(), parts[1].toIntOrNull()?.minus(1), parts[2].toIntOrNull())
    }

    /**
     * Parsing uses the default lenient mode of SimpleDateFormat, so out-of-range days roll over
     * instead of failing, while unparsable text throws ParseException.
     */
    private fun parseDate(dateString: String): Date {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateString)!!
    }

    /**
     * With a height of 2000 px, 0.03 and scaledDensity 2.5, the size is 60 / 2.5 = 24 sp, which
     * draws at 60 px; auto-sizing is turned off so this fixed size holds.
     */
    private fun setTextSizePercentOfScreenHeight(tv: TextView, percentOfHeight: Float) {
        val ctx = tv.context ?: layout.context
        val metrics = ctx.resources.displayMetrics
        val spSize = (metrics.heightPixels * percentOfHeight) / metrics.scaledDensity
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize)
    }

    private fun spFromScreenHeight(metrics: DisplayMetrics, percentOfHeight: Float): Float =
        (metrics.heightPixels * percentOfHeight) / metrics.scaledDensity

    private fun pxFromSp(metrics: DisplayMetrics, sp: Float): Int =
        (sp * metrics.scaledDensity).toInt()

    /**
     * At a height of 2000 px and scaledDensity 2.5, the text is 55 px (22 sp), the padding 27 px
     * and the minimum row height 55 × 2.2 + 54 = 175 px.
     */
    private fun <T> setupSpinner(spinner: Spinner, items: List<T>, defaultSelection: T?) {

        val metrics = context.resources.displayMetrics
        val spTextSize = spFromScreenHeight(metrics, 0.0275f)

        val itemPaddingPx = (pxFromSp(metrics, spTextSize) * 0.5f).toInt()

        val minRowHeightPx =
            (pxFromSp(metrics, spTextSize) * 2.2f + itemPaddingPx * 2).toInt()

        val adapter = object : ArrayAdapter<T>(
            context,
            android.R.layout.simple_spinner_item,
            items
        ) {

            private fun styleText(tv: TextView, isDropDown: Boolean) {

                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spTextSize)

                tv.includeFontPadding = true
                tv.setLineSpacing(0f, 1.2f)

                // The horizontal gravity from the item layout is kept while the vertical part is
                // replaced by centering.
                val gravity = tv.gravity and Gravity.HORIZONTAL_GRAVITY_MASK
                tv.gravity = gravity or Gravity.CENTER_VERTICAL

                tv.setPadding(
                    tv.paddingLeft,
                    itemPaddingPx,
                    tv.paddingRight,
                    itemPaddingPx
                )

                tv.minHeight = minRowHeightPx
                tv.isSingleLine = true

                // Drop-down rows get a fixed height: fixed-height params are edited in place,
                // while wrap, match or missing params are replaced with list params, because the
                // drop-down rows sit in a list view.
                if (isDropDown) {

                    val lp = tv.layoutParams

                    if (lp != null && lp.height > 0) {
                        lp.height = minRowHeightPx
                    } else {

                        tv.layoutParams =
                            AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                minRowHeightPx
                            )
                    }
                }
            }

            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {

                // The cast holds because the platform's simple spinner item layouts are a single
                // TextView.
                val tv =
                    super.getView(position, convertView, parent) as TextView

                styleText(tv, false)

                return tv
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {

                val tv =
                    super.getDropDownView(position, convertView, parent) as TextView

                styleText(tv, true)

                return tv
            }
        }

        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        spinner.adapter = adapter

        spinner.setPadding(
            spinner.paddingLeft,
            itemPaddingPx,
            spinner.paddingRight,
            itemPaddingPx
        )

        spinner.minimumHeight = minRowHeightPx

        // A new layout pass is requested so the changed padding and minimum height take effect.
        spinner.requestLayout()

        // The default is found by equality; a value not in the list leaves the spinner on its
        // first item.
        defaultSelection?.let {

            val idx = items.indexOf(it)

            if (idx >= 0) {
                spinner.setSelection(idx)
            }
        }
    }
}
