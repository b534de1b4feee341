/*
 * Holds the helpers shared by the Robolectric UI tests and three end-to-end questionnaire tests.
 * startOffline saves a token and the user name, seeds the database and keeps the
 * ActivityController in started, so a test can destroy the activity. awaitMain repeatedly idles
 * the main looper while database work runs on real threads. The view helpers find controls by id,
 * tag or child position and press them. The tests walk the intake, save the rhs and edit a done
 * intake, then read the results back from Room.
 */
package com.pritero.test1

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.pritero.test1.data.Answer
import com.pritero.test1.data.AppDatabase
import com.pritero.test1.data.Client
import com.pritero.test1.data.CompletedQuestionnaire
import com.pritero.test1.data.Question
import com.pritero.test1.data.Questionnaire
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

// Shared by the question-screen, rules and export tests: a logged-in app with a local database.

internal fun textDe(key: String) = LanguageManager.getText("GERMAN", key)

/**
 * Set by every startOffline call; used to destroy the activity in the middle of a save.
 */
internal lateinit var started: ActivityController<MainActivity>

/** Stores credentials and the given rows, then starts MainActivity offline on the opening screen. */
internal fun startOffline(seed: suspend AppDatabase.() -> Unit): MainActivity {
    // Clears clients left by earlier tests so none is preloaded.
    GlobalValues.LAST_CLIENT_CODE = null
    GlobalValues.LOADED_CLIENT_CODE = null
    // With credentials saved, MainActivity opens on the opening screen instead of the login dialog
    // that FirstStartTest checks.
    TokenStore.save(RuntimeEnvironment.getApplication(), "ab".repeat(32), "user01")
    // The seed runs before the activity is built, so the first screen already sees the rows.
    runBlocking { MyApp.database.seed() }
    started = Robolectric.buildActivity(MainActivity::class.java).setup()
    return started.get()
}

/** A completed questionnaire as the app stores it, with answers keyed "<questionnaire>-<key>". */
internal suspend fun AppDatabase.completed(client: String, qid: String, points: Int?, vararg answers: Pair<String, String>) {
    clientDao().insertClient(Client(client))
    questionnaireDao().insertQuestionnaire(Questionnaire(qid))
    questionDao().insertQuestions(answers.map { Question("$qid-${it.first}", qid, it.first) })
    answerDao().insertAnswers(answers.map { Answer(client, "$qid-${it.first}", it.second) })
    completedQuestionnaireDao().insert(CompletedQuestionnaire(client, qid, isDone = true, sumPoints = points))
}

/** Runs the main looper until cond holds; IO coroutines run on real threads meanwhile. */
internal fun awaitMain(what: String, cond: () -> Boolean) {
    // Waits at most 15 s before failing.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition may throw while views are missing, for example through v()'s !! or a card
        // index out of range; that counts as not yet met.
        if (runCatching(cond).getOrDefault(false)) return
        // The failure message carries the last toast, which often names the validation that
        // blocked progress.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; last toast: ${lastToast()}" }
        Thread.sleep(10)
    }
}

/**
 * Throws when the id is not in the current layout.
 */
internal fun <T : View> MainActivity.v(id: Int): T = findViewById<T>(id)!!
/**
 * Idling after the click runs the work that the click posted to the main thread.
 */
internal fun MainActivity.click(id: Int) { v<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
internal fun MainActivity.questionText() = findViewById<TextView>(R.id.question)?.text?.toString()
/**
 * Compares with the German text, since every test runs in GERMAN.
 */
internal fun MainActivity.waitForQuestion(key: String) = awaitMain(key) { questionText() == textDe(key) }
internal fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** The card's button, title and chip of opening-screen card [index]. */
internal fun MainActivity.card(index: Int): Triple<Button, TextView, TextView> {
    val frame = v<LinearLayout>(R.id.buttonContainer).getChildAt(index) as ViewGroup
    val texts = frame.getChildAt(1) as ViewGroup
    // The second element is child 1 of the text group, the subtitle where points appear; the third
    // is the chip.
    return Triple(frame.getChildAt(0) as Button, texts.getChildAt(1) as TextView, frame.getChildAt(2) as TextView)
}

internal fun MainActivity.openCard(index: Int) {
    val btn = card(index).first
    // Fails early with the card number if the card is locked, instead of waiting for a screen that
    // never comes.
    assertTrue("card $index enabled", btn.isEnabled)
    btn.performClick()
    awaitMain("code screen") { findViewById<View>(R.id.client_code) != null }
}

internal fun Spinner.select(item: String) {
    // Compares each item's toString, so Int items match labels such as "1990". Throws
    // NoSuchElementException when nothing matches.
    val i = (0 until adapter.count).first { adapter.getItem(it).toString() == item }
    setSelection(i)
}

internal fun MainActivity.radio(key: String) =
    (v<RadioGroup>(R.id.RadioGroup).findViewWithTag<RadioButton>(key)).performClick()

/** Clicks the glass of [choice] (index into pointsMap) in each row of the glass scale. */
internal fun MainActivity.glass(vararg choice: Int) {
    val table = v<LinearLayout>(R.id.glass_table)
    // Child 0 of each row is its label, so glass c is child c + 1.
    choice.forEachIndexed { row, c -> ((table.getChildAt(row) as ViewGroup).getChildAt(c + 1) as ImageView).performClick() }
}

/** Next on the client/coach screen for the loaded (or typed) client. */
internal fun MainActivity.codeNext(typed: String? = null) {
    // With null the field is left as is, e.g. filled in and locked for a loaded client.
    typed?.let { v<EditText>(R.id.client_code).setText(it) }
    click(R.id.Qnext)
}

@RunWith(RobolectricTestRunner::class)
class QuestionScreensJobsTest {

    /** J7: every screen of the intake, its validation toasts, the radio's jump and Back along the history. */
    @Test
    fun fillingTheIntakeWalksEveryScreen() {
        val a = startOffline { clientDao().insertClient(Client("known")) }
        a.openCard(0)
        assertEquals("user01", a.v<EditText>(R.id.coach_code).text.toString())
        // Both fields are required; with the client code empty, Next only toasts.
        a.click(R.id.Qnext)
        assertEquals(textDe("fill_both_fields"), lastToast())
        // An existing client's code is refused for a new intake.
        a.codeNext("known")
        awaitMain("exists toast") { lastToast() == textDe("client_code_exists") }
        a.codeNext("new1")
        a.waitForQuestion("birth_date")
        assertEquals(textDe("intake"), a.v<TextView>(R.id.textView).text.toString())
        assertEquals(textDe("day"), a.v<TextView>(R.id.date_spinner_day).text.toString())
        // Month index 1 is February, so 31 February is refused with invalid_date.
        a.v<Spinner>(R.id.spinner_value_year).select("1990")
        a.v<Spinner>(R.id.spinner_value_month).select(Months.getAllMonths("GERMAN")[1].toString())
        a.v<Spinner>(R.id.spinner_value_day).select("31")
        a.click(R.id.Qnext)
        assertEquals(textDe("invalid_date"), lastToast())
        a.v<Spinner>(R.id.spinner_value_day).select("28")
        a.click(R.id.Qnext)
        a.waitForQuestion("arrival_date")
        // An arrival in 1980 lies before the 1990 birth date.
        a.v<Spinner>(R.id.spinner_value_year).select("1980")
        a.click(R.id.Qnext)
        assertTrue(lastToast()!!.startsWith(textDe("date_after")))
        a.v<Spinner>(R.id.spinner_value_year).select("2020")
        a.click(R.id.Qnext)
        a.waitForQuestion("smoker")
        a.click(R.id.Qnext)
        assertEquals(textDe("select_one_answer"), lastToast())
        // "no" skips cigarettes and goes to country; after Back, "yes" asks cigarettes.
        a.radio("no")
        a.click(R.id.Qnext)
        a.waitForQuestion("country")
        a.click(R.id.Qprev)
        a.waitForQuestion("smoker")
        assertTrue(a.v<RadioGroup>(R.id.RadioGroup).findViewWithTag<RadioButton>("no").isChecked)
        a.radio("yes")
        a.click(R.id.Qnext)
        a.waitForQuestion("cigarettes")
        a.click(R.id.Qnext)
        assertEquals(textDe("select_one_answer"), lastToast())
        a.v<Spinner>(R.id.value_spinner).select("10")
        a.click(R.id.Qnext)
        a.waitForQuestion("country")
        a.v<Spinner>(R.id.string_spinner).select(Countries.getAllCountries("GERMAN")[3])
        a.click(R.id.Qnext)
        awaitMain("last page") { a.findViewById<View>(R.id.Qfinish) != null }
        assertEquals(textDe("save"), a.v<Button>(R.id.Qfinish).text.toString())

        // Closed during the save's loading delay: the answers are stored, and nothing is finished on the dead activity.
        a.click(R.id.Qfinish)
        // The activity is destroyed before the save's delay ends. The database row still appears,
        // and the delayed step must not open the opening screen on the dead activity.
        started.destroy()
        awaitMain("saved") { runBlocking { MyApp.database.completedQuestionnaireDao().getStatus("new1", "questionnaire_1_intake") } != null }
        // The sleep outlasts the delayed step, so it has run before the final check.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, a.findViewById<View>(R.id.buttonContainer))
    }

    /** J8: the rhs for a loaded client, saved: rows through Room, back on the opening screen with done and points. */
    @Test
    fun savingStoresTheAnswersAndMarksTheCardDone() {
        // c8 has intake done, so loading c8 should unlock the rhs card.
        val a = startOffline { completed("c8", "questionnaire_1_intake", null, "smoker" to "yes") }
        a.v<EditText>(R.id.editText).setText("c8")
        a.click(R.id.loadButton)
        awaitMain("rhs enabled") { a.card(1).first.isEnabled }
        a.openCard(1)
        // For a loaded client, the code field on the code screen is fixed.
        assertFalse(a.v<EditText>(R.id.client_code).isEnabled)
        a.codeNext()
        a.waitForQuestion("glass_question")
        // Row 1 gets glass 1 and row 2 gets glass 3; the stored answers a_little and quite_a_bit
        // show which scale keys these are.
        a.glass(1, 3)
        a.click(R.id.Qnext)
        a.waitForQuestion("distress")
        a.v<Spinner>(R.id.value_spinner).select("7")
        a.click(R.id.Qnext)
        awaitMain("last page") { a.findViewById<View>(R.id.Qfinish) != null }
        a.click(R.id.Qfinish)
        awaitMain("card done") { a.findViewById<View>(R.id.buttonContainer) != null && a.card(1).third.text == textDe("done") }
        assertEquals(textDe("points") + ": 4", a.card(1).second.text.toString())
        runBlocking {
            val db = MyApp.database
            assertEquals(4, db.completedQuestionnaireDao().getStatus("c8", "questionnaire_2_rhs")!!.sumPoints)
            val rows = db.answerDao().getAnswersForClientAndQuestionnaire("c8", "questionnaire_2_rhs")
            assertEquals(mapOf("nervous" to "a_little", "sleepless" to "quite_a_bit", "distress" to "7", "coach_code" to "user01"),
                rows.associate { it.questionId.substringAfter('-') to it.answerValue })
            // The question text is stored in German.
            assertEquals(textDe("nervous"), db.questionDao().getById("questionnaire_2_rhs-nervous")!!.question)
        }
    }

    /** J9: Edit re-opens the loaded client's done intake with the stored answers; saving replaces them. */
    @Test
    fun editReopensAndReplacesACompletedQuestionnaire() {
        val a = startOffline {
            completed("c9", "questionnaire_1_intake", null, "birth_date" to "1985-03-04", "arrival_date" to "2001-05-06",
                "smoker" to "yes", "cigarettes" to "20", "country" to "Frankreich")
        }
        // Read before the edit to show that saving again moves the timestamp on.
        val before = runBlocking { MyApp.database.completedQuestionnaireDao().getStatus("c9", "questionnaire_1_intake")!!.timestamp }
        a.v<EditText>(R.id.editText).setText("c9")
        // Loaded first: Edit's own load races with it (Edit may unfreeze before Load's late refresh disables done cards).
        a.click(R.id.loadButton)
        awaitMain("intake done") { a.card(0).third.text == textDe("done") && !a.card(0).first.isEnabled }
        a.click(R.id.editButton)
        // Edit unlocks the done intake card.
        awaitMain("intake re-opened") { a.card(0).first.isEnabled }
        a.openCard(0)
        a.codeNext()
        a.waitForQuestion("birth_date")
        // Year items are Ints, hence the comparison with 1985 rather than "1985".
        awaitMain("birth year prefilled") { a.v<Spinner>(R.id.spinner_value_year).selectedItem == 1985 }
        a.click(R.id.Qnext)
        a.waitForQuestion("arrival_date")
        awaitMain("arrival prefilled") { a.v<Spinner>(R.id.spinner_value_year).selectedItem == 2001 }
        a.click(R.id.Qnext)
        a.waitForQuestion("smoker")
        awaitMain("smoker prefilled") { a.v<RadioGroup>(R.id.RadioGroup).findViewWithTag<RadioButton>("yes").isChecked }
        // Switching to "no" takes the path without cigarettes, so the old cigarettes answer must
        // vanish after saving.
        a.radio("no")
        a.click(R.id.Qnext)
        a.waitForQuestion("country")
        awaitMain("country prefilled") { a.v<Spinner>(R.id.string_spinner).selectedItem == "Frankreich" }
        a.click(R.id.Qnext)
        awaitMain("last page") { a.findViewById<View>(R.id.Qfinish) != null }
        a.click(R.id.Qfinish)
        awaitMain("opening screen") { a.findViewById<View>(R.id.buttonContainer) != null }
        runBlocking {
            val db = MyApp.database
            val rows = db.answerDao().getAnswersForClientAndQuestionnaire("c9", "questionnaire_1_intake")
                .associate { it.questionId.substringAfter('-') to it.answerValue }
            assertEquals("no", rows["smoker"])
            // Answers left unchanged are saved again as they were.
            assertEquals("1985-03-04", rows["birth_date"])
            assertEquals(textDe("smoker"), db.questionDao().getById("questionnaire_1_intake-smoker")!!.question)
            // The save replaces the whole set of rows, so the cigarettes answer from the old path
            // is gone.
            assertFalse(rows.containsKey("cigarettes"))
            assertTrue(db.completedQuestionnaireDao().getStatus("c9", "questionnaire_1_intake")!!.timestamp > before)
        }
    }
}
