/*
 * Robolectric tests that run two export paths end to end: saving one client's answers as PDF and
 * CSV and opening a viewer, and walking the database screens before writing an xlsx of client
 * headers. No media provider or native PDF writer exists under Robolectric. MemoryMediaProvider
 * therefore registers as the "media" authority and keeps every inserted row, plus a byte buffer
 * that the resolver writes into. ShadowPdfWriter records the text drawn on each page, so the
 * written PDF is plain text that the test can search. The tests read each written file back
 * through the provider by its display name.
 */
package com.pritero.test1

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.pritero.test1.data.Client
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's media store, which no app stands behind under Robolectric: keeps each inserted row,
 * and through Robolectric's resolver the bytes written to it.
 */
class MemoryMediaProvider : ContentProvider() {
    /**
     * Keyed by the id that insert appends to the item URI.
     */
    private val rows = mutableMapOf<Long, ContentValues>()
    private val files = mutableMapOf<Long, ByteArrayOutputStream>()
    /**
     * Starts at 1 and only grows, so a deleted row's id is never reused.
     */
    private var nextId = 1L

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(uri, nextId)
        rows[nextId] = ContentValues(values)
        // A fresh stream is registered for each returned item URI, so whatever the app writes to
        // that URI lands in files under the same id.
        files[nextId++] = ByteArrayOutputStream().also { shadowOf(context!!.contentResolver).registerOutputStream(item, it) }
        return item
    }
    /**
     * The selection text is ignored; the first selection argument is treated as a display name to
     * match, and without arguments every row is returned.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaColumns._ID)).apply { ids(args?.first()).forEach { addRow(arrayOf(it)) } }
    /**
     * Returns 1 if the row existed and 0 otherwise; the row's bytes stay in files.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    fun ids(name: String?) = rows.filter { name == null || it.value.getAsString(MediaColumns.DISPLAY_NAME) == name }.keys
    /**
     * single throws when no row or several rows have the name, so a test that reads a file fails
     * if the export wrote it zero times or more than once.
     */
    fun bytes(name: String): ByteArray = files.getValue(ids(name).single()).toByteArray()
}

/** Android's PDF writer is native and absent under Robolectric: pages draw on a recording canvas, writeTo emits their texts. */
@Implements(PdfDocument::class)
class ShadowPdfWriter {
    /**
     * The document being shadowed; startPage sets its current page.
     */
    @RealObject private lateinit var real: PdfDocument
    private var canvas: Canvas? = null
    private val pages = StringBuilder()

    /**
     * Any nonzero handle works because the other native calls below ignore it.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Each started page gets a new recording canvas of the page's size, replacing the previous
        // one, so nativeFinishPage reads the page most recently started.
        canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        // Setting mCurrentPage lets the real finishPage recognize the page it is handed as the
        // current one.
        ReflectionHelpers.setField(real, "mCurrentPage", page)
        return page
    }

    @Implementation
    protected fun nativeFinishPage(doc: Long) {
        val drawn = shadowOf(canvas!!)
        // Writes a "page" marker for each finished page and then each drawn text in draw order;
        // the test counts pages by these markers.
        pages.append("page\n")
        for (i in 0 until drawn.textHistoryCount) pages.append(drawn.getDrawnTextEvent(i).text).append('\n')
    }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n$pages%%EOF\n".toByteArray())
}

/**
 * English texts of the same keys, for matching the CSV, PDF and xlsx contents.
 */
internal fun textEn(key: String) = LanguageManager.getText("ENGLISH", key)
/**
 * Data rows sit at even child indices, so cell(1, 1) reads column 1 of child 2.
 */
private fun TableLayout.cell(row: Int, col: Int) = ((getChildAt(row * 2) as TableRow).getChildAt(col) as TextView).text.toString()

/**
 * Legacy graphics for both tests; only the first also installs the PDF shadow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ExportJobsTest {

    /** J10: Save writes PDF and CSV to Downloads, asks for a viewer, and says so when there is none. */
    @Test
    @Config(shadows = [ShadowPdfWriter::class])
    fun saveWritesPdfAndCsvAndOpensThePdf() {
        // The provider answers for the "media" authority, so media store writes from the app reach
        // it.
        val media = Robolectric.setupContentProvider(MemoryMediaProvider::class.java, "media")
        val a = startOffline {
            completed("s1", "questionnaire_4_followup", 1, "household" to "2", "sleep" to "same")
            completed("s1", "questionnaire_2_rhs", 4, "nervous" to "a_little")
        }
        // Saving without a client code only shows a toast asking for one.
        a.click(R.id.saveButton)
        assertEquals(textDe("please_client_code"), lastToast())
        a.v<EditText>(R.id.editText).setText("s1")
        a.click(R.id.saveButton)
        awaitMain("saved toast") { lastToast() == textDe("saved_pdf_csv") }

        val csv = String(media.bytes("DatabaseOutput_s1.csv")).trim().lines()
        assertEquals("ClientCode,QuestionnaireID,IsDone,Points,Question,Answer", csv[0])
        // Four lines means the header plus one line per stored answer: two for the follow-up and
        // one for the other questionnaire.
        assertEquals(4, csv.size)
        assertTrue(csv.contains("s1,questionnaire_4_followup,true,1,\"${textEn("sleep")}\",\"${textEn("same")}\""))
        val pdf = String(media.bytes("DatabaseOutput_s1.pdf"))
        assertTrue(pdf.startsWith("%PDF"))
        // Splitting on the marker leaves one more part than there are markers; "page\nA\npage\nB"
        // splits into three parts, so two pages.
        assertEquals(2, pdf.split("page\n").size - 1)
        assertTrue(pdf.contains("Question: ${textEn("sleep")}\nAnswer: ${textEn("same")}"))
        // The PDF is handed on as a view intent with the PDF MIME type.
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)

        // With activity checking on, a start with no matching activity fails, which leads to the
        // no-viewer toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        a.click(R.id.saveButton)
        awaitMain("no viewer toast") { lastToast() == textDe("no_pdf_viewer") }
        // After the second save there is still exactly one stored row with the PDF's name.
        assertEquals(1, media.ids("DatabaseOutput_s1.pdf").size)
    }

    /** J11: clients -> overview (statuses, header snapshot) -> detail, back up each level; Download header writes the xlsx. */
    @Test
    fun databaseScreensShowClientsStatusesAnswersAndExportTheHeaders() {
        val media = Robolectric.setupContentProvider(MemoryMediaProvider::class.java, "media")
        val a = startOffline {
            completed("d1", "questionnaire_1_intake", null, "birth_date" to "1985-03-04", "smoker" to "yes")
            clientDao().insertClient(Client("d2"))
        }
        a.click(R.id.databaseButton)
        val clients = a.v<TableLayout>(R.id.tableClients)
        // Six children at two per row are the header row plus one row each for d1 and d2.
        awaitMain("client rows") { clients.childCount == 6 }
        assertEquals("d1", clients.cell(1, 1))
        // Child 2 is data row 1, the row for d1.
        clients.getChildAt(2).performClick()

        val statuses = a.v<TableLayout>(R.id.tableQuestionnaires)
        val snapshot = a.v<TableLayout>(R.id.tableOrdered)
        awaitMain("overview rows") { statuses.childCount == 12 && snapshot.childCount == 40 }
        assertEquals("questionnaire_1_intake", statuses.cell(1, 1))
        // The done questionnaire's row is enabled, while the row below it is not.
        assertTrue(statuses.getChildAt(2).isEnabled)
        assertFalse(statuses.getChildAt(4).isEnabled)
        assertEquals(listOf("client_code", "d1"), listOf(snapshot.cell(1, 1), snapshot.cell(1, 2)))
        assertEquals(textDe("done"), snapshot.cell(2, 2))
        assertEquals("1985-03-04", snapshot.cell(3, 2))
        // A question that d1 never answered shows the localized "none" text.
        assertEquals(textDe("none"), snapshot.cell(4, 2))
        assertEquals(textDe("yes"), snapshot.cell(5, 2))
        statuses.getChildAt(2).performClick()

        val qa = a.v<TableLayout>(R.id.tableQA)
        // The detail table's answer rows are compared as a set below, so their order does not
        // matter.
        awaitMain("detail rows") { qa.childCount == 6 }
        assertEquals(setOf(listOf(textDe("birth_date"), "1985-03-04"), listOf(textDe("smoker"), textDe("yes"))),
            (1..2).map { listOf(qa.cell(it, 1), qa.cell(it, 2)) }.toSet())
        a.click(R.id.backButtonQA)
        // Each back click is checked by waiting until the previous level's table is shown again.
        awaitMain("overview again") { a.findViewById<TableLayout>(R.id.tableQuestionnaires) != null }
        a.click(R.id.backButtonClient)
        awaitMain("clients again") { a.findViewById<TableLayout>(R.id.tableClients) != null }

        a.click(R.id.btnDownloadHeader)
        awaitMain("export toast") { lastToast() == textDe("export_success_downloads") }
        XSSFWorkbook(media.bytes("ClientHeaders.xlsx").inputStream()).use { wb ->
            val sheet = wb.getSheetAt(0)
            // Reads the first six cells of a row as text; numeric cells print as doubles, which is
            // why the "#" column reads "1.0".
            fun row(r: Int) = (0 until 6).map { sheet.getRow(r).getCell(it).toString() }
            assertEquals(listOf("#", "client_code", "questionnaire_1_intake", "questionnaire_1_intake-birth_date",
                "questionnaire_1_intake-arrival_date", "questionnaire_1_intake-smoker"), row(0))
            assertEquals(listOf("Question (EN)", "Client code", "Questionnaire status", textEn("birth_date")), row(1).take(4))
            assertEquals(listOf("1.0", "d1", "Done", "1985-03-04", "None", "yes"), row(2))
            // For d2, the client without answers, only the code in column 1 is checked.
            assertEquals("d2", sheet.getRow(3).getCell(1).toString())
        }
        a.click(R.id.backButton)
        awaitMain("opening screen") { a.findViewById<android.view.View>(R.id.buttonContainer) != null }
    }
}
