package com.pritero.test1

import com.pritero.test1.OpeningScreenFixture.ClientRows
import com.pritero.test1.QuestionItem.Condition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConditionRulesTest {
    private val f = OpeningScreenFixture

    /** The shipped order file holds one entry per form, so precedence between forms is only reachable directly. */
    @Test
    fun parseConditionFollowsItsPrecedence() {
        val activity = f.start()
        val parse = HandlerOpeningScreen::class.java.getDeclaredMethod("parseCondition", JSONObject::class.java)
            .apply { isAccessible = true }
        fun p(json: String?) = parse.invoke(HandlerOpeningScreen(activity), json?.let { JSONObject(it) })
        val answer = """"questionnaire":"a","questionId":"q","operator":"==","value":"x""""

        assertEquals(Condition.AnyOf(listOf(Condition.AlwaysAvailable)),
            p("""{"anyOf":[{"alwaysAvailable":true},{"other":1},3],"alwaysAvailable":true}"""))
        assertEquals(Condition.AlwaysAvailable, p("""{"alwaysAvailable":true,$answer}"""))
        assertEquals(Condition.RequiresCompleted(listOf("a")), p("""{"alwaysAvailable":false,"requiresCompleted":"a"}"""))
        assertEquals(Condition.Combined(listOf("b"), Condition.QuestionCondition("a", "q", "!=", "")),
            p("""{"requiresCompleted":["b"],"questionnaire":"a","questionId":"q","operator":"!=","value":""}"""))
        assertEquals(Condition.QuestionCondition("a", "q", "==", "x"), p("""{"requiresCompleted":" ",$answer}"""))
        assertEquals(null, p("""{"requiresCompleted":"","questionnaire":"a","questionId":" ","operator":"==","value":"x"}"""))
        assertEquals(null, p(null))
    }

    @Test
    fun loadEvaluatesEveryFormAndNeverEnablesACompletedCard() {
        val intake = "questionnaire_1_intake"
        val rhs = "questionnaire_2_rhs"
        val activity = f.start(
            "A" to ClientRows(mapOf(intake to 0), listOf(Triple(intake, "smoker", "yes"))),
            "B" to ClientRows(mapOf(intake to 0, rhs to 3, "questionnaire_3_smoking" to 2),
                listOf(Triple(intake, "smoker", "yes"), Triple(rhs, "distress", "0"))),
            "C" to ClientRows(),
            "D" to ClientRows(mapOf("${intake}_short" to 1), unfinished = listOf(intake)))

        // requiresCompleted by name and == pass; Combined fails on its prerequisite; neither anyOf branch holds.
        f.load(activity, "A", "done", "start", "start", "locked", "locked")
        assertEquals(listOf(false, true, true, false, false), f.enabled(activity))

        // Combined fails on "!="; anyOf holds through its completed branch; smoking's true condition is ignored as it is done.
        f.load(activity, "B", "done", "done", "done", "locked", "start")
        assertEquals(listOf(false, false, false, false, true), f.enabled(activity))

        // Nothing completed and no answers: a missing answer compares as "", so only "!=" holds.
        f.load(activity, "C", "start", "locked", "locked", "locked", "start")
        assertEquals(listOf(true, false, false, false, true), f.enabled(activity))

        // Neither an unfinished intake nor a done questionnaire whose id starts with intake's completes intake.
        f.load(activity, "D", "start", "locked", "locked", "locked", "start")
        assertEquals(listOf(true, false, false, false, true), f.enabled(activity))
    }
}
