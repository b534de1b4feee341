/*
 * Tests three export paths under Robolectric: the CSV and PDF save started from the opening
 * screen, how HeaderOrderRepository picks between the header_order.xlsx and header_order.json
 * assets, and the label and value fallbacks that ExcelExportService writes into
 * ClientHeaders.xlsx. Each test seeds rows through startOffline or MyApp.database. It registers
 * MemoryMediaProvider under the "media" authority, so the files the export writes can be read back
 * with bytes(name). AssetsContext serves assets from a temporary zip built by assets(). In the
 * header-order test one AssetsContext has its files field reassigned between calls, so every
 * repository made from it sees the new asset set.
 */
package com.pritero.test1

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.widget.EditText
import com.pritero.test1.data.Answer
import com.pritero.test1.data.Client
import com.pritero.test1.data.CompletedQuestionnaire
import com.pritero.test1.data.Question
import com.pritero.test1.data.Questionnaire
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Assets holding just the given files (an apk of assets/ only): the shipped ones hold header_order.json alone. */
private fun assets(vararg files: Pair<String, ByteArray>): AssetManager {
    // The temporary file is a plain zip that AssetManager opens as an apk. deleteOnExit removes it
    // when the test JVM ends.
    val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
    // Each pair becomes one entry "assets/<name>" holding its bytes. A call with no pairs gives a
    // zip with no entries, so neither header file exists.
    ZipOutputStream(apk.outputStream()).use { z -> files.forEach { z.putNextEntry(ZipEntry("assets/${it.first}")); z.write(it.second) } }
    // AssetManager's constructor and addAssetPath are not public, so they are reached through
    // ReflectionHelpers. The Int that addAssetPath returns is ignored.
    return ReflectionHelpers.callConstructor(AssetManager::class.java).also {
        ReflectionHelpers.callInstanceMethod<Int>(it, "addAssetPath", ClassParameter.from(String::class.java, apk.path))
    }
}

/** The app's context, reading its assets from [files]. */
private class AssetsContext(var files: AssetManager) : ContextWrapper(RuntimeEnvironment.getApplication()) {
    /**
     * Only getAssets is overridden; every other call reaches the Robolectric application, so the
     * database and content resolver stay the app's own.
     */
    override fun getAssets() = files
}

/**
 * For example, json("j", "k") yields the asset header_order.json with the bytes of ["j","k"].
 */
private fun json(vararg ids: String) = "header_order.json" to ids.joinToString(",", "[", "]") { "\"$it\"" }.toByteArray()

@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {

    /** CSV: trimmed code without "_database", one row per answer, English texts, no commas or breaks inside fields. */
    @Test
    @Config(shadows = [ShadowPdfWriter::class])
    fun csvRowsUseTheBareCodeAndCleanedFields() {
        // The export's media writes land in this in-memory provider, and media.bytes(name) returns
        // them.
        val media = Robolectric.setupContentProvider(MemoryMediaProvider::class.java, "media")
        val a = startOffline {
            // Client s2 gets a done smoking questionnaire with null points. One answer's key and
            // value contain a comma and a newline, which checks how fields are cleaned.
            completed("s2", "questionnaire_3_smoking", null, "quit_attempts" to "2", "x,y" to "patch,gum\nx")
            questionDao().insertQuestions(listOf(Question("questionnaire_4_followup-sleep", "questionnaire_4_followup")))
            answerDao().insertAnswers(listOf(Answer("s2", "questionnaire_4_followup-sleep", "worse")))
            // A second, unfinished questionnaire with 0 points; its question id follows the
            // "<questionnaire>-<key>" form.
            completedQuestionnaireDao().insert(CompletedQuestionnaire("s2", "questionnaire_4_followup", isDone = false, sumPoints = 0))
        }
        // The surrounding spaces and the "_database" suffix must both be dropped, as the file
        // names DatabaseOutput_s2.* show.
        a.v<EditText>(R.id.editText).setText(" s2_database ")
        a.click(R.id.saveButton)
        awaitMain("saved toast") { lastToast() == textDe("saved_pdf_csv") }

        // The file is expected to hold one header row followed by one row per answer.
        val csv = String(media.bytes("DatabaseOutput_s2.csv")).trim().lines()
        // The columns are client, questionnaire, done flag, points (empty for null), English
        // question text and answer. The key "x,y" has no text and appears as "[x y]", and the
        // comma and newline in the answer become spaces. The rows are compared as a set, so their
        // order is free.
        assertEquals(setOf(
            "s2,questionnaire_3_smoking,true,,\"${textEn("quit_attempts")}\",\"2\"",
            "s2,questionnaire_3_smoking,true,,\"[x y]\",\"patch gum x\"",
            "s2,questionnaire_4_followup,false,0,\"${textEn("sleep")}\",\"${textEn("worse")}\""), csv.drop(1).toSet())
        // 4 is the header plus the three answer rows, so no other row may appear.
        assertEquals(4, csv.size)
        assertTrue("PDF shows N/A", String(media.bytes("DatabaseOutput_s2.pdf")).contains("Points: N/A"))
    }

    /** header_order.xlsx's first row wins over the JSON; an xlsx without ids falls back; neither gives a toast. */
    @Test
    fun headerOrderTakesTheXlsxFirstThenTheJsonElseToasts() {
        Robolectric.setupContentProvider(MemoryMediaProvider::class.java, "media")
        // The helper builds a one-sheet workbook with only row 0 filled. Double and Boolean values
        // become typed cells, and everything else becomes a string cell.
        fun xlsx(vararg cells: Any) = "header_order.xlsx" to ByteArrayOutputStream().also { out ->
            XSSFWorkbook().use { wb ->
                val row = wb.createSheet().createRow(0)
                cells.forEachIndexed { i, v ->
                    val c = row.createCell(i)
                    when (v) { is Double -> c.setCellValue(v); is Boolean -> c.setCellValue(v); else -> c.setCellValue(v.toString()) }
                }
                wb.write(out)
            }
        }.toByteArray()
        // From "#", " a ", "", 12.0, 12.5, true, "#" the expected ids are a, 12, 12.5, true and #.
        // The leading "#" and the blank cell are dropped, " a " is trimmed, 12.0 reads as 12 and
        // the trailing "#" stays. The JSON's "j" is ignored.
        val ctx = AssetsContext(assets(xlsx("#", " a ", "", 12.0, 12.5, true, "#"), json("j")))
        assertEquals(listOf("a", "12", "12.5", "true", "#"), HeaderOrderRepository(ctx).loadOrderedIds())
        // This row holds only "#" and a blank, so no id is found and the JSON's j and k are used.
        ctx.files = assets(xlsx("#", " "), json("j", "k"))
        assertEquals(listOf("j", "k"), HeaderOrderRepository(ctx).loadOrderedIds())

        // Neither file: no export, a toast; a failure is not kept, a success is.
        ctx.files = assets()
        // This repository is reused through the next steps, so its caching can be seen.
        val repo = HeaderOrderRepository(ctx)
        assertNull(runBlocking { ExcelExportService(ctx, repo).exportHeadersForAllClients() })
        assertEquals(textDe("no_header_template_found"), lastToast())
        ctx.files = assets(json("j"))
        // The earlier failed load did not leave an empty list behind, because this call still
        // reads "j".
        assertEquals(listOf("j"), repo.loadOrderedIds())
        ctx.files = assets()
        // With the assets gone again, the ids from the last success are still returned.
        assertEquals(listOf("j"), repo.loadOrderedIds())
    }

    /** The xlsx's question row and cells: each fallback of englishQuestionForId and localizeForExportEn. */
    @Test
    fun exportLabelsAndValuesFallBackStepByStep() {
        val media = Robolectric.setupContentProvider(MemoryMediaProvider::class.java, "media")
        // Seven columns; indices 2 to 5 get answers, the first two are fixed fields, and the last
        // has nothing after its '-'.
        val cols = listOf("client_code", "questionnaire_2_rhs", "questionnaire_2_rhs-sleepless", "sleepless",
            "x-client_code", "questionnaire_9_extra_field", "questionnaire_1_intake-")
        runBlocking {
            MyApp.database.run {
                clientDao().insertClient(Client("same"))
                questionnaireDao().insertQuestionnaire(Questionnaire("questionnaire_2_rhs"))
                completedQuestionnaireDao().insert(CompletedQuestionnaire("same", "questionnaire_2_rhs", isDone = false))
                // The pairs are sleepless id with "Quite A Bit", "sleepless" with "Q",
                // "x-client_code" with "12,5 kg", and the extra field with only spaces.
                val answered = cols.subList(2, 6).zip(listOf("Quite A Bit", "Q", "12,5 kg", "  "))
                questionDao().insertQuestions(answered.map { Question(it.first, "questionnaire_2_rhs") })
                answerDao().insertAnswers(answered.map { Answer("same", it.first, it.second) })
            }
        }
        // Only the JSON is present, so its ids are the column order.
        val ctx = AssetsContext(assets(json(*cols.toTypedArray())))
        runBlocking { ExcelExportService(ctx, HeaderOrderRepository(ctx)).exportHeadersForAllClients() }

        // Labels: fixed ones; the part after '-'; a text that only restates the id ("Client code") yields the humanized id,
        // without a questionnaire_N_ prefix; else "Question". Values: code and status kept, normalized, id-scoped key, raw.
        XSSFWorkbook(media.bytes("ClientHeaders.xlsx").inputStream()).use { wb ->
            fun row(r: Int) = (1..cols.size).map { wb.getSheetAt(0).getRow(r).getCell(it).stringCellValue }
            assertEquals(listOf("Client code", "Questionnaire status", textEn("sleepless"), textEn("sleepless"),
                "Client Code", "Extra Field", "Question"), row(1))
            // "Not Done" comes from isDone = false. "Quite A Bit" matches the quite_a_bit text,
            // and "Q" under id "sleepless" is looked up as sleepless_q. "12,5 kg" stays raw. Both
            // the blank answer and the column with no answer read "None".
            assertEquals(listOf("same", "Not Done", textEn("quite_a_bit"), textEn("sleepless_q"), "12,5 kg", "None", "None"), row(2))
        }
    }
}
