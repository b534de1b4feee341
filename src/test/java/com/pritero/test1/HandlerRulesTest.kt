/*
 * Tests the question handlers one at a time, outside MainActivity's flow. Each test inflates a
 * layout in a bare Activity through screen() and builds a handler with the shared answers map and
 * points list. The handler also gets lambdas that count next calls, record jumps and collect toast
 * texts; the test then binds it and presses Qnext. The maps and lists persist across visits within
 * a test, which is how a re-visit is shown to replace that question's own points entry while other
 * entries stay. One test instead drives MainActivity through branching and Back. Another stores
 * answers in Room and checks that they prefill the form.
 */
package com.pritero.test1

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlerRulesTest {

    /**
     * Written by the handlers under each question's answer key; JUnit creates a new test instance
     * per test, so it starts empty every time.
     */
    private val answers = mutableMapOf<String, Any>()
    /**
     * Holds one entry per answered question. Entries seeded by a test stand for another question's
     * points and must survive.
     */
    private val points = mutableListOf<Int>()
    private val toasts = mutableListOf<String>()
    private val jumps = mutableListOf<String>()
    /**
     * Counts how often a handler moved on through its onNext lambda.
     */
    private var nexts = 0

    @Before
    fun noClient() {
        // Clears any client left by an earlier test, so no stored answers are in effect unless a
        // test sets one.
        GlobalValues.LAST_CLIENT_CODE = null
        GlobalValues.LOADED_CLIENT_CODE = null
    }

    /**
     * A plain Activity avoids MainActivity's login and opening screen. The content view is
     * returned so id and tag lookups search the inflated layout.
     */
    private fun screen(layout: Int): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(layout)
        return activity.findViewById(android.R.id.content)
    }

    /**
     * The handler checks its input on this click and moves on only when the input is valid.
     */
    private fun View.next() = findViewById<Button>(R.id.Qnext).performClick()

    @Test
    fun dateMayNotLieBeforeItsReferenceAnswerNorAfterToday() {
        // The arrival date may not lie before answers["birth_date"] nor after today.
        val q = QuestionItem.DateSpinnerQuestion("date_spinner", "arrival", "intake", "arrival_date",
            constraints = Constraints(notBefore = "birth_date", notAfter = "today"))
        val root = screen(R.layout.date_spinner)
        val h = HandlerDateSpinner(root.context, answers, "GERMAN", { nexts++ }, {}, { toasts += it }, "qx")
        answers["birth_date"] = "2000-06-15"
        h.bind(root, q)
        // The year is picked by its label. The month is picked by index, since Calendar.MONTH is
        // 0-based, and the day by index day - 1.
        fun pick(c: Calendar): Boolean {
            root.findViewById<Spinner>(R.id.spinner_value_year).select(c.get(Calendar.YEAR).toString())
            root.findViewById<Spinner>(R.id.spinner_value_month).setSelection(c.get(Calendar.MONTH))
            root.findViewById<Spinner>(R.id.spinner_value_day).setSelection(c.get(Calendar.DAY_OF_MONTH) - 1)
            return h.validate()
        }
        // set(2000, 5, 14) is 14 June 2000, one day before the birth date 2000-06-15, so it is
        // refused with the date_after toast.
        assertFalse(pick(Calendar.getInstance().apply { set(2000, 5, 14) }))
        assertTrue(toasts.last().startsWith(textDe("date_after")))
        // The same day as the reference date is allowed.
        assertTrue(pick(Calendar.getInstance().apply { set(2000, 5, 15) }))
        // Tomorrow is refused with date_before, while today passes.
        assertFalse(pick(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }))
        assertTrue(toasts.last().startsWith(textDe("date_before")))
        assertTrue(pick(Calendar.getInstance()))
        // set(2001, 2, 5) is 5 March 2001, stored on Next as "2001-03-05" with the month shifted
        // back to 1-based.
        assertTrue(pick(Calendar.getInstance().apply { set(2001, 2, 5) }))
        root.next()
        assertEquals(1, nexts)
        assertEquals("2001-03-05", answers["arrival_date"])
    }

    @Test
    fun multiCheckboxNeedsMinSelectionAndASecondVisitReplacesItsPoints() {
        // The options score 1, 1 and 2, and at least two must be ticked.
        val q = QuestionItem.MultiCheckboxQuestion("m", "multi_check_box_question", "smoking", "quit_methods",
            listOf(Option("patch"), Option("gum"), Option("counselling")), null,
            mapOf("patch" to 1, "gum" to 1, "counselling" to 2), minSelection = 2)
        points += 5 // another question's points stay
        // Each visit inflates a fresh screen and handler but shares the answers and points, as a
        // re-visit would.
        fun visit(vararg keys: String) {
            val root = screen(R.layout.multi_check_box_question)
            HandlerMultiCheckboxQuestion(root.context, answers, points, "GERMAN", { nexts++ }, {}, { toasts += it }, "qx").bind(root, q)
            listOf("patch", "gum", "counselling").forEach { root.findViewWithTag<CheckBox>(it).isChecked = it in keys }
            root.next()
        }
        // One box is below the minimum of 2, so nothing moves on and the formatted toast is shown.
        visit("patch")
        assertEquals(0, nexts)
        assertEquals(LanguageManager.getTextFormatted("GERMAN", "select_at_least_minimum", "choose_more_elements"), toasts.last())
        visit("patch", "counselling")
        assertEquals(listOf("patch", "counselling"), answers["quit_methods"])
        // patch (1) + counselling (2) = 3, added to the other question's 5, gives 8.
        assertEquals(8, points.sum())
        visit("patch", "gum")
        assertEquals(2, nexts)
        // patch + gum = 2 replaces the 3 instead of being appended, so the list is [5, 2].
        assertEquals(listOf(5, 2), points)
    }

    @Test
    fun radioNeedsAChoiceJumpsByItsOptionAndASecondAnswerReplacesItsPoints() {
        // Option "better" carries the jump target "end"; the others carry none.
        val q = QuestionItem.RadioQuestion("radio_question", "sleep", "followup", "sleep",
            listOf(Option("better", "end"), Option("same"), Option("worse")), mapOf("better" to 0, "same" to 1, "worse" to 2))
        fun visit(key: String?) {
            val root = screen(R.layout.radio_question)
            HandlerRadioQuestion(root.context, answers, points, "GERMAN", { nexts++ }, {}, { jumps += it }, { toasts += it }, "qx").bind(root, q)
            key?.let { root.findViewWithTag<RadioButton>(it).performClick() }
            root.next()
        }
        visit(null)
        assertEquals(textDe("select_one_answer"), toasts.last())
        visit("worse")
        // "worse" scores 2 and moves on through onNext.
        assertEquals(listOf(2), points)
        visit("better")
        assertEquals("better", answers["sleep"])
        assertEquals(listOf(0), points)
        // Choosing "better" takes the jump instead of onNext, so nexts stays at 1 from "worse",
        // and its 0 points replace the 2.
        assertEquals(1 to listOf("end"), nexts to jumps)
    }

    @Test
    fun branchingJumpsAndBackWalksTheHistoryToTheOpeningScreen() {
        val a = startOffline { clientDao().insertClient(com.pritero.test1.data.Client("other")) }
        a.startQuestionnaire(QuestionnaireGeneric("questionnaire_3_smoking.json"), "GERMAN")
        // "b1" is a new client; only "other" exists in the database.
        a.codeNext("b1")
        a.waitForQuestion("quit_attempts")
        // A quit_attempts answer of "0" jumps straight to press_save, skipping quit_methods.
        a.v<Spinner>(R.id.value_spinner).select("0")
        a.click(R.id.Qnext)
        a.waitForQuestion("press_save")
        a.click(R.id.Qprev)
        a.waitForQuestion("quit_attempts")
        // Back returns to the jump's origin with the earlier answer still selected.
        assertEquals("0", a.v<Spinner>(R.id.value_spinner).selectedItem)
        a.v<Spinner>(R.id.value_spinner).select("2")
        // "2" takes the normal path to quit_methods.
        a.click(R.id.Qnext)
        a.waitForQuestion("quit_methods")
        a.click(R.id.Qprev)
        a.waitForQuestion("quit_attempts")
        a.click(R.id.Qprev)
        awaitMain("code screen") { a.findViewById<View>(R.id.client_code) != null }
        // Two Backs reach the code screen, and the third leaves the questionnaire for the opening
        // screen.
        a.click(R.id.Qprev)
        awaitMain("opening screen") { a.findViewById<View>(R.id.buttonContainer) != null }
        assertFalse(a.isInQuestionnaire())
    }

    @Test
    fun storedMultiAnswersPrefillInTheFormsTheyAreWrittenIn() {
        val q = QuestionItem.MultiCheckboxQuestion("m", "multi_check_box_question", "smoking", "quit_methods",
            listOf(Option("patch"), Option("gum"), Option("counselling")), null, mapOf("patch" to 1, "gum" to 1, "counselling" to 2))
        // Two stored forms are accepted: a list's toString, "[patch, counselling]", and a
        // semicolon-joined "gum;patch".
        for ((stored, expected) in listOf("[patch, counselling]" to listOf("patch", "counselling"), "gum;patch" to listOf("gum", "patch"))) {
            runBlocking { MyApp.database.completed("p1", "questionnaire_3_smoking", 3, "quit_methods" to stored) }
            // The prefill reads this client's stored answers.
            GlobalValues.LAST_CLIENT_CODE = "p1"
            answers.clear(); points.clear()
            val root = screen(R.layout.multi_check_box_question)
            // The questionnaire id has to match the stored row for the prefill to find it.
            HandlerMultiCheckboxQuestion(root.context, answers, points, "GERMAN", {}, {}, {}, "questionnaire_3_smoking").bind(root, q)
            // Prefill happens asynchronously, so the test waits until the answer appears in the
            // map.
            awaitMain("prefill of $stored") { answers.containsKey("quit_methods") }
            assertEquals(expected.toSet(), (answers["quit_methods"] as Collection<*>).toSet())
            // The points are rebuilt from the options: 1 + 2 = 3 in the first pass and 1 + 1 = 2
            // in the second.
            assertEquals(expected.sumOf { q.pointsMap!![it]!! }, points.sum())
            assertEquals(expected.toSet(), q.options.map { it.key }.filter { root.findViewWithTag<CheckBox>(it).isChecked }.toSet())
        }
    }

    @Test
    fun glassScaleNeedsEveryRowStoresEachSymptomAndReplacesItsPoints() {
        // The scale has two rows, nervous_q and sleepless_q, with three glasses scored 0, 1 and 2.
        // Answers are stored under nervous and sleepless.
        val q = QuestionItem.GlassScaleQuestion("glass_scale_question", "symptoms", "rhs", "glass_question",
            listOf("nervous_q", "sleepless_q"), linkedMapOf("not_at_all" to 0, "a_little" to 1, "moderately" to 2), listOf("nervous", "sleepless"))
        points += 7
        fun visit(vararg choice: Int): LinearLayout {
            val root = screen(R.layout.glass_scale_question)
            HandlerGlassScaleQuestion(root.context, answers, points, "GERMAN", { nexts++ }, {}, { toasts += it }, "qx").bind(root, q)
            val table = root.findViewById<LinearLayout>(R.id.glass_table)
            // Glass c sits at child c + 1, because child 0 of each row is its label.
            choice.forEachIndexed { row, c -> ((table.getChildAt(row) as LinearLayout).getChildAt(c + 1)).performClick() }
            root.next()
            return table
        }
        // Only the first row is chosen, so the answer is refused.
        val table = visit(2)
        assertEquals(0, nexts)
        assertEquals(textDe("select_one_answer"), toasts.last())
        val row = table.getChildAt(1) as LinearLayout
        assertEquals(textDe("sleepless_q"), (row.getChildAt(0) as TextView).text.toString())
        // A row holds a label plus three glasses; the third glass shows ic_glass_2.
        assertEquals(4, row.childCount)
        assertEquals(R.drawable.ic_glass_2, shadowOf((row.getChildAt(3) as ImageView).drawable).createdFromResId)
        visit(2, 1)
        assertEquals(mapOf("nervous" to "moderately", "sleepless" to "a_little"), answers)
        // moderately (2) + a_little (1) = 3 replaces nothing yet and follows the other question's
        // 7.
        assertEquals(listOf(7, 3), points)
        // With no clicks the rows come back from answers, and Next passes, which counts toward the
        // final 3.
        val again = visit() // restored from memory, then changed below
        assertTrue((again.getChildAt(0) as LinearLayout).getChildAt(3).isSelected)
        visit(0, 0)
        // 0 + 0 replaces the earlier 3 with 0.
        assertEquals(listOf(7, 0), points)
        assertEquals(3, nexts)
    }
}
