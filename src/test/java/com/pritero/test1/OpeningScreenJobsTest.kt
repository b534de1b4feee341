/*
 * Tests the opening screen's cards, status lines, language spinner and Load button.
 * OpeningScreenFixture seeds clients through startOffline and resets RHS_POINTS and the toasts. It
 * reads each card by child position: child 0 is the button, child 1 is a group of title and
 * subtitle, and child 2 is the status chip. load types a code, presses Load and polls until the
 * chips match, because the lookup finishes off the main thread.
 */
package com.pritero.test1

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.pritero.test1.data.Answer
import com.pritero.test1.data.Client
import com.pritero.test1.data.CompletedQuestionnaire
import com.pritero.test1.data.Question
import com.pritero.test1.data.Questionnaire
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app logged in on the opening screen and drives its cards; shared with ConditionRulesTest. */
internal object OpeningScreenFixture {
    /** Questionnaire names in questionnaire_order.json order; each is its card's title key. */
    val NAMES = listOf("intake", "rhs", "smoking", "followup", "consent")

    /**
     * completed maps a questionnaire id to its points and is stored as done. answers holds
     * (questionnaire id, key, value) triples, and unfinished ids are stored as not done.
     */
    class ClientRows(val completed: Map<String, Int> = emptyMap(), val answers: List<Triple<String, String, String>> = emptyList(),
                     val unfinished: List<String> = emptyList())

    /** Logged in as user01 with a local database that holds the given clients. */
    fun start(vararg clients: Pair<String, ClientRows>): MainActivity {
        // Cleared because j6 checks that Load sets it, and a value left by an earlier test would
        // hide a failure.
        RHS_POINTS = null
        ShadowToast.reset()
        return startOffline {
            clientDao().insertClient(Client("seed"))
            for ((code, rows) in clients) {
                clientDao().insertClient(Client(code))
                for ((id, key, value) in rows.answers) {
                    questionnaireDao().insertQuestionnaire(Questionnaire(id))
                    // Question ids take the "<questionnaire>-<key>" form, as the app stores them.
                    questionDao().insertQuestions(listOf(Question("$id-$key", id, key)))
                    answerDao().insertAnswers(listOf(Answer(code, "$id-$key", value)))
                }
                for ((id, points) in rows.completed) {
                    completedQuestionnaireDao().insert(CompletedQuestionnaire(code, id, isDone = true, sumPoints = points))
                }
                for (id in rows.unfinished) completedQuestionnaireDao().insert(CompletedQuestionnaire(code, id, isDone = false))
            }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each child of buttonContainer is one card, in questionnaire order.
     */
    fun cards(activity: MainActivity): List<ViewGroup> {
        val container = activity.findViewById<LinearLayout>(R.id.buttonContainer)
        return (0 until container.childCount).map { container.getChildAt(it) as ViewGroup }
    }

    fun enabled(activity: MainActivity) = cards(activity).map { (it.getChildAt(0) as Button).isEnabled }
    fun titles(activity: MainActivity) = cards(activity).map { ((it.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString() }
    fun subtitle(activity: MainActivity, index: Int) = (cards(activity)[index].getChildAt(1) as ViewGroup).getChildAt(1) as TextView
    fun chips(activity: MainActivity) = cards(activity).map { (it.getChildAt(2) as TextView).text.toString() }

    /** Types the code, presses Load and waits (at most 5 s) until the chips read the expected keys' texts. */
    fun load(activity: MainActivity, code: String, vararg chipKeys: String) {
        activity.findViewById<EditText>(R.id.editText).setText(code)
        activity.findViewById<Button>(R.id.loadButton).performClick()
        val expected = chipKeys.map { LanguageManager.getText("GERMAN", it) }
        // Polls for at most 5 s. The assert after the loop turns a timeout into a failure that
        // shows both lists.
        val end = System.currentTimeMillis() + 5000
        while (chips(activity) != expected && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertEquals(expected, chips(activity))
    }
}

@RunWith(RobolectricTestRunner::class)
class OpeningScreenJobsTest {
    private val f = OpeningScreenFixture

    @Test
    fun j4_openingScreenShowsCardsStatusAndLockedCoach() {
        val activity = f.start()

        assertEquals(f.NAMES.map { textDe(it) }, f.titles(activity))
        // On a fresh start only the first card can be started; the rest are locked and their
        // buttons disabled.
        assertEquals(listOf("start", "locked", "locked", "locked", "locked").map { textDe(it) }, f.chips(activity))
        assertEquals(listOf(true, false, false, false, false), f.enabled(activity))
        assertTrue(activity.findViewById<Button>(R.id.loadButton).isEnabled)

        // The session has only just begun, so it reads 0h 0min.
        assertEquals(textDe("session_label") + ": 0h 0min",
            activity.findViewById<TextView>(R.id.statusSession).text.toString())
        // The expected text follows NetworkUtils.isOnline rather than a fixed state, so the test
        // holds either way.
        val online = NetworkUtils.isOnline(activity)
        assertEquals(textDe(if (online) "online" else "offline"),
            activity.findViewById<TextView>(R.id.statusOnline).text.toString())

        val coach = activity.findViewById<EditText>(R.id.coachEditText)
        assertEquals("user01", coach.text.toString())
        // The coach field holds the logged-in user and has no key listener, so typing cannot
        // change it.
        assertNull(coach.keyListener)
    }

    @Test
    fun j5_languageSpinnerRelabelsCardsButtonsAndHints() {
        val activity = f.start()
        val spinner = activity.findViewById<Spinner>(R.id.string_spinner1)
        assertEquals(10, spinner.adapter.count)

        // The language is picked by its item value, so the test does not depend on the list order.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "UKRAINIAN" })
        f.idle()

        val uk = { key: String -> LanguageManager.getText("UKRAINIAN", key) }
        assertEquals(f.NAMES.map(uk), f.titles(activity))
        assertEquals(uk("start"), f.chips(activity)[0])
        assertEquals(uk("load"), activity.findViewById<Button>(R.id.loadButton).text.toString())
        assertEquals(uk("database"), activity.findViewById<Button>(R.id.databaseButton).text.toString())
        assertEquals(uk("client_code_hint"), activity.findViewById<EditText>(R.id.editText).hint.toString())
        assertEquals(uk("coach_code_hint"), activity.findViewById<EditText>(R.id.coachEditText).hint.toString())
    }

    @Test
    fun j6_loadTellsBlankUnknownAndKnownClientsApart() {
        // K1 has intake done with 0 points and rhs done with 7, plus one answer for each.
        val activity = f.start("K1" to OpeningScreenFixture.ClientRows(
            completed = mapOf("questionnaire_1_intake" to 0, "questionnaire_2_rhs" to 7),
            answers = listOf(
                Triple("questionnaire_1_intake", "smoker", "no"),
                Triple("questionnaire_2_rhs", "distress", "4"))))

        // Load with an empty field only toasts.
        activity.findViewById<Button>(R.id.loadButton).performClick()
        assertEquals(textDe("please_client_code"), ShadowToast.getTextOfLatestToast())

        // An unknown code leaves the cards in their fresh state and toasts no_profile.
        f.load(activity, "nobody", "start", "locked", "locked", "locked", "locked")
        assertEquals(textDe("no_profile"), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false, false, false, false), f.enabled(activity))

        // For K1, done cards are disabled, smoking stays locked, and followup and consent become
        // startable.
        f.load(activity, "K1", "done", "done", "locked", "start", "start")
        assertEquals(listOf(false, false, false, true, true), f.enabled(activity))
        assertEquals(textDe("points") + ": 7", f.subtitle(activity, 1).text.toString())
        // The rhs subtitle shows the 7 points, while the intake subtitle is hidden.
        assertEquals(View.GONE, f.subtitle(activity, 0).visibility)
        // Load also publishes the rhs points through the global RHS_POINTS.
        assertEquals(7, RHS_POINTS)
    }
}
