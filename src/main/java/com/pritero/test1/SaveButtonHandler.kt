/*
 * Lets a save button turn the client code typed into an EditText into a PDF and a CSV of that
 * client's completed questionnaires and answers, written to the shared Downloads collection
 * through MediaStore. setup must run first to label the button and attach the click listener. A
 * click checks the input, records it in GlobalValues and starts a coroutine on the IO dispatcher.
 * That coroutine builds the PDF pages and the CSV text in one pass over the entries, then replaces
 * any earlier files of the same names. It switches to the main thread only for toasts and to open
 * the PDF viewer.
 */
package com.pritero.test1

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaveButtonHandler(
    private val activity: MainActivity,
    private val saveButton: Button,
    private val editText: EditText,
    private val languageIDProvider: () -> String
)
{
    fun setup()
    {
        // The label is read once, with the language id current at the time setup runs.
        saveButton.text = LanguageManager.getText(languageIDProvider(), "save")
        saveButton.setOnClickListener { handleSaveClick() }
    }

    private fun handleSaveClick()
    {
        // Because of the trim, input of only spaces counts as blank, so nothing is queried or
        // saved.
        val input = editText.text.toString().trim()

        if (input.isBlank())
        {
            val msg = LanguageManager.getText(languageIDProvider(), "please_client_code")
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            return
        }

        // The code is stored before any database or file work, so it stays set even if saving
        // later fails.
        GlobalValues.LAST_CLIENT_CODE = input
        showCompletedQuestionnaires(input)
    }

    private fun showCompletedQuestionnaires(clientCode: String)
    {
        // Each click starts its own coroutine; the database queries and file writes below run off
        // the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // A trailing "_database" is dropped, so "A12_database" becomes "A12"; this value is
            // used for the queries, the PDF and CSV text and both file names.
            val realClientCode = clientCode.removeSuffix("_database")
            val dao = MyApp.database.completedQuestionnaireDao()
            val completedList = dao.getAllForClient(realClientCode)

            // --- Test-Ausgabe in Logcat ---
            Log.d("PDF_DEBUG", "Completed entries for client $realClientCode:")
            for (entry in completedList)
            {
                Log.d("PDF_DEBUG", "Questionnaire ID: ${entry.questionnaireId}, Done: ${entry.isDone}, Points: ${entry.sumPoints}")
            }

            // --- PDF Erstellung ---
            val pageWidth = 595
            // These sizes are used for every page, for the wrap width (595 - 40 = 555) and for the
            // overflow limit (842 - 60 = 782).
            val pageHeight = 842
            val pdfDocument = PdfDocument()
            val paint = Paint().apply { textSize = 12f }
            val csvBuilder = StringBuilder()
            // The header's column order must match the rows appended for each answer below.
            csvBuilder.append("ClientCode,QuestionnaireID,IsDone,Points,Question,Answer\n")

            // Every entry opens at least one page of its own; its header lines move y from 40 by
            // 20, 20, 20 and then 30.
            completedList.forEachIndexed { index, entry ->
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
                var page = pdfDocument.startPage(pageInfo)
                var pageCanvas = page.canvas
                var y = 40f
                val x = 20f

                // Basis-Infos
                pageCanvas.drawText("Client Code: $realClientCode", x, y, paint); y += 20
                pageCanvas.drawText("Questionnaire: ${entry.questionnaireId}", x, y, paint); y += 20
                pageCanvas.drawText("Status: ${entry.isDone}", x, y, paint); y += 20
                // A null sumPoints prints as "N/A".
                val pointsText = entry.sumPoints ?: "N/A"
                pageCanvas.drawText("Points: $pointsText", x, y, paint); y += 30

                // Antworten
                val answerDao = MyApp.database.answerDao()
                val answers = answerDao.getAnswersForClientAndQuestionnaire(realClientCode, entry.questionnaireId)

                answers.forEach { answer ->
                    val questionId = answer.questionId.substringAfter("-")
                    val questionText = LanguageManager.getText("ENGLISH", questionId)
                    // One leading "[" and one trailing "]" are removed after trimming, e.g.
                    // "[Yes]" becomes "Yes".
                    val answerText = LanguageManager.getText("ENGLISH", answer.answerValue)
                        .trim()
                        .removePrefix("[")
                        .removeSuffix("]")

                    // --- PDF Zeichnung ---
                    // Frage in Bold
                    y = drawMultilineText(pageCanvas, "Question: $questionText", x, y, paint, pageWidth - 40, isBold = true)
                    y += 8

                    // Antwort normal
                    y = drawMultilineText(pageCanvas, "Answer: $answerText", x, y, paint, pageWidth - 40)
                    // With text size 12, the line after the answer leaves y at its last baseline +
                    // 16.8; adding 20 and drawing at y - 30 puts the separator 6.8 below that
                    // baseline.
                    y += 20

                    // Trennlinie
                    paint.strokeWidth = 0.5f
                    pageCanvas.drawLine(x, y - 30, pageWidth - x, y - 30, paint)
                    paint.strokeWidth = 0f


                    // --- CSV Zeile ---
                    // Quotes inside a quoted field are doubled, as CSV reads them.
                    val questionCsv = questionText.replace(",", " ").replace("\n", " ").replace("\"", "\"\"")
                    // Commas and newlines become spaces before quotes are doubled, and each field
                    // is then wrapped in quotes.
                    val answerCsv = answerText.replace(",", " ").replace("\n", " ").replace("\"", "\"\"")
                    // A null sumPoints gives an empty CSV field, while the PDF shows "N/A". The
                    // column order must match the header, so a comma in the code becomes a space too.
                    csvBuilder.append("${realClientCode.replace(",", " ")},${entry.questionnaireId},${entry.isDone},${entry.sumPoints ?: ""},\"$questionCsv\",\"$answerCsv\"\n")

                    // Neue Seite bei Bedarf
                    if (y > pageHeight - 60)
                    {
                        pdfDocument.finishPage(page)
                        page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pdfDocument.pages.size + 1).create())
                        pageCanvas = page.canvas
                        y = 40f
                    }

                }

                // Closes the entry's last page; a page must be finished before the next startPage
                // and before writeTo.
                pdfDocument.finishPage(page)
            }

            // --- CSV-Output Log ---
            Log.d("CSV_OUTPUT", "Generated CSV:\n${csvBuilder}")

            // --- MediaStore: alte PDF/CSV löschen ---
            val pdfFileName = "DatabaseOutput_$realClientCode.pdf"
            val csvFileName = "DatabaseOutput_$realClientCode.csv"
            val resolver = activity.contentResolver

            // Looks up Downloads entries by display name and deletes only the first match; a null
            // cursor or no match leaves everything as it is.
            fun deleteExisting(fileName: String)
            {
                val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
                val selectionArgs = arrayOf(fileName)
                val cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), selection, selectionArgs, null)
                cursor?.use {
                    if (it.moveToFirst())
                    {
                        val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                        resolver.delete(uri, null, null)
                    }
                }
            }

            // Old entries are removed first so the new inserts can take the same display names.
            deleteExisting(pdfFileName)
            deleteExisting(csvFileName)

            try
            {
                // --- PDF- und CSV-Einträge im Downloads-Ordner anlegen ---
                val pdfValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, pdfFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    // MediaStore.Downloads and RELATIVE_PATH are available from API 29.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/")
                }
                // If insert returns null, the PDF write and the viewer launch are skipped, but the
                // success toast is still shown.
                val pdfUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, pdfValues)

                val csvValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, csvFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/")
                }
                val csvUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, csvValues)

                // --- PDF in Downloads-Ordner speichern ---
                pdfUri?.let { uri ->
                    resolver.openOutputStream(uri)?.use { outputStream ->
                        pdfDocument.writeTo(outputStream)
                    }
                    pdfDocument.close()
                }

                // CSV in Downloads-Ordner speichern
                csvUri?.let { uri ->
                    resolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(csvBuilder.toString().toByteArray())
                    }
                }

                // Toasts and startActivity must run on the main thread.
                withContext(Dispatchers.Main)
                {
                    val msg = LanguageManager.getText(languageIDProvider(), "saved_pdf_csv")
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    pdfUri?.let {
                        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(it, "application/pdf")
                            // The read grant lets the viewer app open the content URI, and
                            // NO_HISTORY keeps the viewer out of the back stack.
                            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        try
                        {
                            activity.startActivity(viewIntent)
                        } catch (e: ActivityNotFoundException)
                        {
                            val noViewerMsg = LanguageManager.getText(languageIDProvider(), "no_pdf_viewer")
                            Toast.makeText(activity, noViewerMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
            catch (e: Exception)
            {
                Log.e("SAVE", "Fehler beim Speichern der Dateien", e)
                withContext(Dispatchers.Main) {

                    val errorTemplate =
                            LanguageManager.getText(languageIDProvider(), "save_error") ?: "Fehler beim Speichern: {message}"
                    val errorMsg = errorTemplate.replace("{message}", e.message ?: "")

                    Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()

                }

            }
            finally
            {
                // Also when no PDF entry was made or writing failed; closing twice does nothing.
                pdfDocument.close()
            }
        }
    }

    /**
     * Wraps text greedily: words are added while measureText stays within maxWidth, and a word
     * that would overflow draws the current line and starts the next one. Each drawn line advances
     * y by textSize * 1.4, i.e. 16.8 at size 12, and the returned value is the baseline after the
     * last line. A word wider than maxWidth is never split; if it is the first word, an empty line
     * is drawn before it. Empty text draws nothing and returns yStart. Fake bold applies only
     * during this call, because the paint is shared.
     */
    private fun drawMultilineText(
        canvas: Canvas,
        text: String,
        x: Float,
        yStart: Float,
        paint: Paint,
        maxWidth: Int,
        isBold: Boolean = false
    ): Float
    {
        var y = yStart
        paint.isFakeBoldText = isBold
        val words = text.split(" ")
        var line = ""

        for (word in words)
        {
            val testLine = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(testLine) > maxWidth)
            {
                canvas.drawText(line, x, y, paint)
                y += paint.textSize * 1.4f
                line = word
            }
            else
            {
                line = testLine
            }
        }

        if (line.isNotEmpty())
        {
            canvas.drawText(line, x, y, paint)
            y += paint.textSize * 1.4f
        }

        paint.isFakeBoldText = false
        return y
    }

}
