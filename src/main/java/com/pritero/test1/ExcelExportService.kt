package com.pritero.test1

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Exports one Excel file:
 *  - Row 1: column ids
 *  - Row 2: "Question (EN)" followed by the English question label of each column
 *  - Rows 3...: one row per client, answers aligned to columns
 *      * Questionnaire columns show RAW values: Done / Not Done
 *      * All other cells show TRANSLATED (and normalized) values in English
 */
class ExcelExportService(
    private val context: Context,
    private val headerRepo: HeaderOrderRepository
) {

    suspend fun exportHeadersForAllClients(): Uri? {
        val headers = headerRepo.loadOrderedIds()
        if (headers.isEmpty()) return null

        val clients = MyApp.database.clientDao().getAllClients()

        // Preload questionnaire ids so we can mark their columns with Done/Not Done (RAW language)
        val questionnaireIdSet: Set<String> =
            MyApp.database.questionnaireDao().getAll().map { it.id }.toSet()

        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("Headers")

        // Column widths
        sheet.setColumnWidth(0, 256 * 8)       // # column
        for (i in 1..headers.size) {
            sheet.setColumnWidth(i, 256 * 36)  // wide question columns
        }

        // Header row
        val headerRow = sheet.createRow(0)
        var cellIdx = 0
        headerRow.createCell(cellIdx++).setCellValue("#")
        for (id in headers) headerRow.createCell(cellIdx++).setCellValue(id)

        // Question row (EN)
        val qRow = sheet.createRow(1)
        var qIdx = 0
        qRow.createCell(qIdx++).setCellValue("Question (EN)")
        for (id in headers) {
            qRow.createCell(qIdx++).setCellValue(englishQuestionForId(id, questionnaireIdSet))
        }

        // Data rows
        var rowIdx = 2
        var count = 0
        for (client in clients) {
            val row = sheet.createRow(rowIdx++)
            row.createCell(0).setCellValue((++count).toDouble())

            val questionnairesMap = MyApp.database.completedQuestionnaireDao()
                .getAllForClient(client.clientCode)
                .associate { it.questionnaireId to it.isDone }

            val answersMap = MyApp.database.answerDao()
                .getAnswersForClient(client.clientCode)
                .associate { it.questionId to it.answerValue }

            var c = 1
            for (id in headers) {
                val raw = when {
                    id == "client_code" -> client.clientCode
                    id in questionnaireIdSet -> {
                        val done = questionnairesMap[id] == true
                        if (done) "Done" else "Not Done"
                    }
                    else -> answersMap[id]?.takeIf { it.isNotBlank() } ?: "None"
                }

                val cellVal = localizeForExportEn(id, raw) // <-- translate/normalize (except questionnaire statuses)
                row.createCell(c++).setCellValue(cellVal)
            }
        }

        val bytes = ByteArrayOutputStream().use { bos ->
            workbook.write(bos)
            bos.toByteArray()
        }
        workbook.close()

        val mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        return saveToDownloads("ClientHeaders.xlsx", mime, bytes)
    }

    private fun saveToDownloads(filename: String, mimeType: String, bytes: ByteArray): Uri? {
        val resolver = context.contentResolver
        val meta = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = resolver.insert(MediaStore.Downloads.getContentUri("external_primary"), meta) ?: return null
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
        return uri
    }

    // ---------- Headers (EN) for column row 2 ----------

    /**
     * Returns a ENGLISH label for the column header.
     * Tries the full id first, then the part after the last '-'.
     * If no translation exists, falls back to a humanized ID (e.g. headline_1 -> "Headline 1").
     */
    private suspend fun englishQuestionForId(
        id: String,
        questionnaireIds: Set<String>
    ): String {
        if (id == "client_code") return "Client code"
        if (id in questionnaireIds && !id.contains('-')) return "Questionnaire status"

        // Try exact id first
        localizeEnglishNoBrackets(id)?.let { candidate ->
            if (!looksLikeId(candidate, id)) return candidate
        }

        // Try the answer part after "prefix-" (e.g. brand-coke -> coke)
        val key = id.substringAfterLast('-', id)
        localizeEnglishNoBrackets(key)?.let { candidate ->
            if (!looksLikeId(candidate, key)) return candidate
        }

        // Fallback: humanize without "questionnaire_N_" prefix (headline_1 -> "Headline 1")
        val human = humanizeIdToEnglish(key)
        return if (human.isNotBlank()) human else "Question"
    }

    // True if "candidate" is almost the same as the raw id (meaning we didn't really translate)
    private fun looksLikeId(candidate: String, original: String): Boolean {
        fun norm(s: String) =
            s.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        return norm(candidate) == norm(original)
    }

    // Convert "headline_1" -> "Headline 1"
    private fun humanizeIdToEnglish(raw: String): String {
        var s = raw.replace(Regex("^questionnaire_\\d+_"), "")
        s = s.replace('_', ' ').trim()
        if (s.isBlank()) return s
        return s.split(Regex("\\s+")).joinToString(" ") { w ->
            w.lowercase().replaceFirstChar { it.titlecase() }
        }
    }

    /**
     * Returns the English string for key via LanguageManager.getText("ENGLISH", key).
     * Extracts the inner text if the value is wrapped like "[Headline 1]".
     * Returns null if there is no text, it is blank, or it equals the key.
     */
    private fun localizeEnglishNoBrackets(key: String): String? {
        val raw = try {
            LanguageManager.getText("ENGLISH", key)
        } catch (_: Exception) {
            null
        }
        val trimmed = raw?.trim().orEmpty()
        val inner = Regex("""^\[(.*)]$""").matchEntire(trimmed)?.groupValues?.get(1)
        val cand = inner ?: raw
        return cand?.takeIf { it.isNotBlank() && !it.equals(key, ignoreCase = true) }
    }

    // ---------- Value export logic (EN) ----------

    /**
     * @param id   Column id (raw text source)
     * @param raw  The stored raw value (could be client code / questionnaire status / answer id, etc.)
     */
    private fun localizeForExportEn(id: String, raw: String): String {
        // 1) Never touch client code, questionnaire statuses or missing values
        if (id == "client_code") return raw
        if (raw == "Done" || raw == "Not Done" || raw == "None") return raw

        // 2) Normalize for lookups
        fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        val rawNorm = norm(raw)

        // 3) Build candidate keys to look up translation
        val candidates = mutableListOf<String>().apply {
            add(raw)                // exact text (works if resources key == EXACT string)
            if (rawNorm.isNotBlank() && rawNorm != raw) add(rawNorm) // normalized
            // allow id-scoped keys if resource uses them:
            if (rawNorm.isNotBlank()) {
                add("${id}_$rawNorm")
                add("${id}-$rawNorm")   // alt separator
            }
        }

        // 4) Try to resolve to EN (bracketed values are unwrapped)
        for (key in candidates) {
            localizeEnglishNoBrackets(key)?.let { return it }
        }

        // 5) No translation -> keep what we have
        return raw
    }
}
