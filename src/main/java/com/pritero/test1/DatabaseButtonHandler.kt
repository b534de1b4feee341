/*
 * Drives a three-level database browser inside MainActivity: a client list, a per-client overview,
 * and a per-questionnaire question and answer table. Each screen swaps the activity's content
 * view, fetches its views through requireView and labels them through translate, falling back to
 * German text. It then loads rows from the DAOs of MyApp.database on the IO dispatcher and builds
 * TableLayout rows back on the main thread. The client code and questionnaire ID are passed down
 * through the screen methods, and each back button calls the parent screen method again, which
 * reloads that screen's data from scratch.
 */
package com.pritero.test1

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Owns the database button and every screen it opens; setup must run before the button does
 * anything. languageIDProvider is read each time a screen or message is built, so a language
 * change takes effect on the next screen that opens.
 */
class DatabaseButtonHandler(
    private val activity: MainActivity,
    private val databaseButton: Button,
    private val onClose: () -> Unit,
    private val languageIDProvider: () -> String = { "GERMAN" }
) {

    // Work is launched on the main dispatcher so row building can touch views directly; the
    // SupervisorJob keeps one failed launch from cancelling the others that share this scope.
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val tag = "DatabaseButtonHandler"

    // The same repository instance is handed to the exporter, so the export and the client
    // overview read header order from one source.
    private val headerRepo = HeaderOrderRepository(activity)
    private val exporter = ExcelExportService(activity, headerRepo)

    // Labels the button once and attaches the handler; the label is not refreshed if the language
    // changes later.
    fun setup() {
        val lang = safeLang()
        databaseButton.text = translate(lang, "database") ?: "Datenbank"

        databaseButton.setOnClickListener {
            openDatabaseScreen()
        }
    }

    // setContentView must come first because requireView searches the activity's current layout;
    // looking the views up before it would fail and throw.
    private fun openDatabaseScreen() {
        activity.setContentView(R.layout.database_screen)

        val lang = safeLang()

        val title = requireView<TextView>(R.id.title, "title")
        val tableClients = requireView<TableLayout>(R.id.tableClients, "tableClients")
        val progressBar = requireView<ProgressBar>(R.id.progressBar, "progressBar")
        val emptyView = requireView<TextView>(R.id.emptyView, "emptyView")
        val backButton = requireView<Button>(R.id.backButton, "backButton")

        val btnDownloadHeader = requireView<Button>(R.id.btnDownloadHeader, "btnDownloadHeader")

        title.text = translate(lang, "database_clients_title") ?: "Datenbank – Clients"
        emptyView.text = translate(lang, "no_clients_available") ?: "Keine Clients vorhanden."
        backButton.text = translate(lang, "previous") ?: "Zurück"

        btnDownloadHeader.text = translate(lang, "download_header") ?: "Download Header"

        // onClose is left to the caller, which decides what screen replaces this one.
        backButton.setOnClickListener { onClose() }

        // Export the headers of all clients
        btnDownloadHeader.setOnClickListener {
            onDownloadHeadersClicked(progressBar)
        }

        // The progress bar stays visible until the client query returns; the empty message is
        // hidden so only one of the two shows at a time.
        progressBar.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        tableClients.removeAllViews()

        addHeaderRow(
            tableClients,
            listOf(
                "#",
                translate(lang, "client_code") ?: "Client-Code"
            )
        )

        // The query runs on IO, and the code after withContext resumes on main. Row numbers are
        // 1-based, so the client at index 0 shows "1".
        uiScope.launch {
            val clients = withContext(Dispatchers.IO) {
                MyApp.database.clientDao().getAllClients()
            }

            progressBar.visibility = View.GONE

            if (clients.isEmpty()) {
                emptyView.visibility = View.VISIBLE
                return@launch
            }

            clients.forEachIndexed { index, client ->
                addClickableRow(
                    tableClients,
                    listOf((index + 1).toString(), client.clientCode),
                    onClick = { openClientOverviewScreen(client.clientCode) }
                )
            }
        }
    }

    // A null URI from the exporter is reported as a failure, and a thrown exception is reported
    // with its message; in every case the progress bar is hidden again.
    private fun onDownloadHeadersClicked(progressBar: ProgressBar) {
        val lang = safeLang()

        uiScope.launch {
            try {
                progressBar.visibility = View.VISIBLE

                val outUri = exporter.exportHeadersForAllClients()

                progressBar.visibility = View.GONE

                if (outUri != null) {
                    val msg = translate(lang, "export_success_downloads") ?: "Export erfolgreich: Downloads/ClientHeaders.xlsx"
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                } else {
                    val msg = translate(lang, "export_failed") ?: "Export fehlgeschlagen."
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                Log.e(tag, "Download Header Fehler: ${e.message}", e)
                val errTitle = translate(lang, "error") ?: "Fehler"
                Toast.makeText(activity, "$errTitle: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Rebuilds the whole overview on each entry, including on return from the detail screen, so
    // status and answers reflect the database at that moment.
    private fun openClientOverviewScreen(clientCode: String) {
        activity.setContentView(R.layout.client_overview_screen)

        val lang = safeLang()

        val title = requireView<TextView>(R.id.titleClientOverview, "titleClientOverview")
        val tableQuestionnaires = requireView<TableLayout>(R.id.tableQuestionnaires, "tableQuestionnaires")
        val progressBar = requireView<ProgressBar>(R.id.progressBarClient, "progressBarClient")
        val emptyView = requireView<TextView>(R.id.emptyViewClient, "emptyViewClient")
        val backButton = requireView<Button>(R.id.backButtonClient, "backButtonClient")

        val headerLabel = requireView<TextView>(R.id.headerLabel, "headerLabel")
        val tableOrdered = requireView<TableLayout>(R.id.tableOrdered, "tableOrdered")

        val pClient = translate(lang, "client") ?: "Client"
        val pQuestionnaires = translate(lang, "questionnaires") ?: "Fragebögen"

        title.text = "$pClient: $clientCode" + "" + pQuestionnaires
        headerLabel.text = translate(lang, "headers") ?: "Header"
        backButton.text = translate(lang, "previous") ?: "Zurück"
        backButton.setOnClickListener { openDatabaseScreen() }

        progressBar.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        tableQuestionnaires.removeAllViews()
        tableOrdered.removeAllViews()

        addHeaderRow(
            tableQuestionnaires,
            listOf(
                "#",
                translate(lang, "questionnaire_id") ?: "Fragebogen-ID",
                translate(lang, "status") ?: "Status"
            )
        )

        addHeaderRow(
            tableOrdered,
            listOf("#", translate(lang, "") ?: "", translate(lang, "value") ?: "Wert")
        )

        uiScope.launch {
            // All three queries run in one IO block and return together as a Triple, so the tables
            // are filled only after every result is ready.
            val (allQuestionnaires, completedRows, answers) = withContext(Dispatchers.IO) {
                val allQuestionnaires = MyApp.database.questionnaireDao().getAll()
                val completedRows = MyApp.database.completedQuestionnaireDao()
                    .getAllForClient(clientCode)
                val answers = MyApp.database.answerDao().getAnswersForClient(clientCode)

                Triple(allQuestionnaires, completedRows, answers)
            }

            // Questionnaire IDs listed in the assets file are added to the database IDs, so a
            // questionnaire with no database row still appears, shown as not done.
            val orderedIds = loadQuestionnaireIdsFromAssets()

            progressBar.visibility = View.GONE

            // distinct keeps the first occurrence; assets [questionnaire_2, questionnaire_1] and
            // database [questionnaire_1, intro] give [questionnaire_2, questionnaire_1, intro]
            // before sorting.
            val allIds = (orderedIds + allQuestionnaires.map { it.id }).distinct()
            // There is no early return here, so the header snapshot below is still built even when
            // no questionnaire exists.
            if (allIds.isEmpty()) {
                emptyView.text = translate(lang, "no_questionnaires") ?: "Keine Fragebögen vorhanden."
                emptyView.visibility = View.VISIBLE
            }

            // associateBy keeps the last entry for a repeated key, so duplicate rows for one
            // questionnaire or question resolve to the final one returned by the DAO.
            val completedMap = completedRows.associateBy({ it.questionnaireId }, { it.isDone })
            val questionnaireIdSet = allIds.toSet()
            val answerMap = answers.associateBy({ it.questionId }, { it.answerValue })

            // Sort by questionnaire_N numeric, fallback to ID
            val ordered = allIds.sortedWith(compareBy({ extractQuestionnaireNumber(it) ?: Int.MAX_VALUE }, { it }))

            // ordered sorts by the number after "questionnaire_", then by ID; IDs without that
            // prefix get Int.MAX_VALUE and go last, so questionnaire_10, intro and questionnaire_2
            // become questionnaire_2, questionnaire_10, intro. A questionnaire missing from
            // completedMap counts as not done.
            ordered.forEachIndexed { index, questionnaireId ->
                val isDone = completedMap[questionnaireId] ?: false
                val statusColor = if (isDone) 0xFF4CAF50.toInt() else 0xFFF44336.toInt()

                val questionnaireCells = listOf(
                    (index + 1).toString(),
                    questionnaireId,
                    ""
                )

                // Only finished questionnaires open the detail screen; unfinished ones are
                // disabled and drawn at 60% alpha.
                if (isDone) {
                    addClickableRow(
                        tableQuestionnaires,
                        questionnaireCells,
                        onClick = { openQuestionnaireDetailScreen(clientCode, questionnaireId) },
                        colorOverrides = mapOf(2 to statusColor)
                    )
                } else {
                    addDisabledRow(
                        tableQuestionnaires,
                        questionnaireCells,
                        colorOverrides = mapOf(2 to statusColor)
                    )
                }
            }

            // Header snapshot in the repository's header order
            val headerIds = headerRepo.loadOrderedIds()

            // One row per header ID, numbered from 1 in the repository's order.
            headerIds.forEachIndexed { index, headerId ->
                var valueText: String
                var rowBgColor: Int? = null
                var cellBgOverridesOrdered: Map<Int, Int> = emptyMap()
                var snapColor: Int? = null

                // The branches are checked in order: client_code shows the code itself, and a
                // questionnaire ID shows its done state with all three cells coloured. Any other
                // header ID is looked up as a question ID among the client's answers, and a
                // missing or blank answer becomes "None" with one row colour, while a real answer
                // gets the other.
                when {
                    headerId == "client_code" -> {
                        valueText = clientCode
                    }

                    questionnaireIdSet.contains(headerId) -> {
                        val done = completedMap[headerId] ?: false
                        valueText = if (done) "Done" else "Not Done"
                        snapColor = if (done) 0xFF4CAF50.toInt() else 0xFFF44336.toInt()
                        cellBgOverridesOrdered = mapOf(0 to snapColor, 1 to snapColor, 2 to snapColor)
                    }

                    else -> {
                        val rawAnswer = answerMap[headerId]
                        valueText = rawAnswer?.takeIf { it.isNotBlank() } ?: "None"
                        rowBgColor = if (valueText == "None") 0xFFFFCDD2.toInt()
                        else 0xFFC8E6C9.toInt()
                    }
                }

                // The English tokens Done, Not Done and None are only display defaults;
                // localizeHeaderValue tries to translate them before the row is added.
                val localizedValue = localizeHeaderValue(headerId, valueText, lang)

                addRow(
                    tableOrdered,
                    listOf(
                        (index + 1).toString(),
                        headerId,
                        localizedValue
                    ),
                    rowBgColor = rowBgColor,
                    cellBgOverrides = cellBgOverridesOrdered
                )
            }
        }
    }

    // The title combines the client and questionnaire labels, and the back button returns to the
    // overview for the same client.
    private fun openQuestionnaireDetailScreen(clientCode: String, questionnaireId: String) {
        activity.setContentView(R.layout.questionnaire_detail_screen)

        val lang = safeLang()

        val title = requireView<TextView>(R.id.titleQuestionnaireDetail, "titleQuestionnaireDetail")
        val table = requireView<TableLayout>(R.id.tableQA, "tableQA")
        val progressBar = requireView<ProgressBar>(R.id.progressBarQA, "progressBarQA")
        val emptyView = requireView<TextView>(R.id.emptyViewQA, "emptyViewQA")
        val backButton = requireView<Button>(R.id.backButtonQA, "backButtonQA")

        val pClient = translate(lang, "client") ?: "Client"
        val pQuestionnaire = translate(lang, "questionnaire") ?: "Fragebogen"

        title.text = "$pClient: $clientCode" + "" + "$pQuestionnaire: $questionnaireId"
        backButton.text = translate(lang, "previous") ?: "Zurück"
        emptyView.text = translate(lang, "no_questions_available") ?: "Keine Fragen vorhanden."
        backButton.setOnClickListener { openClientOverviewScreen(clientCode) }

        progressBar.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        table.removeAllViews()

        addHeaderRow(
            table,
            listOf(
                "#",
                translate(lang, "question") ?: "Frage",
                translate(lang, "answer") ?: "Antwort"
            )
        )

        uiScope.launch {
            // Questions and answers come from one IO block as a Pair; answers are filtered to this
            // client and questionnaire by the DAO call.
            val (questions, answers) = withContext(Dispatchers.IO) {
                val questions = MyApp.database.questionDao().getQuestionsForQuestionnaire(questionnaireId)
                val answers = MyApp.database.answerDao().getAnswersForClientAndQuestionnaire(clientCode, questionnaireId)
                questions to answers
            }
            progressBar.visibility = View.GONE

            if (questions.isEmpty()) {
                emptyView.visibility = View.VISIBLE
                return@launch
            }

            // Answers are matched to questions by questionId; a question without an answer shows
            // an empty answer cell.
            val answerMap = answers.associateBy({ it.questionId }, { it.answerValue })

            questions.forEachIndexed { index, q ->
                val field = q.questionId.substringAfterLast('-', q.questionId)
                // field is the text after the last '-' in the question ID, or the whole ID when it
                // has none, e.g. "q1-first_name" gives "first_name".
                val questionLabel = localizeQuestionLabel(
                    questionId = q.questionId,
                    fallbackQuestionText = q.question,
                    lang = lang
                )

                // A missing or blank answer becomes an empty string, which localizeAnswerValue
                // returns unchanged.
                val rawAnswer = answerMap[q.questionId]?.takeIf { it.isNotBlank() } ?: ""
                val localizedAnswer = localizeAnswerValue(field = field, raw = rawAnswer, lang = lang)

                addRow(
                    table,
                    listOf(
                        (index + 1).toString(),
                        questionLabel,
                        localizedAnswer
                    )
                )
            }
        }
    }

    // ---------------------------
    // Language safety
    // ---------------------------
    private fun safeLang(): String {
        // Any exception from the provider falls back to "GERMAN", so screens still build with the
        // German fallbacks.
        return try { languageIDProvider() } catch (_: Exception) { "GERMAN" }
    }

    // ---------------------------
    // Translation helpers
    // ---------------------------
    private fun stripBrackets(s: String): String {
        // Only a trimmed value wrapped in square brackets is unwrapped, and its inner text is kept
        // as is: " [Hallo] " gives "Hallo", while " Hallo " comes back untrimmed.
        val t = s.trim()
        val m = Regex("^\\[(.*)]$").matchEntire(t)
        return if (m != null) m.groupValues[1] else s
    }

    // Returns null when the lookup throws, returns null, is blank, or equals the key ignoring case
    // once brackets are stripped; so if getText returns "[database]" for key "database", the call
    // counts as untranslated and the caller's fallback is used.
    private fun translate(lang: String, key: String): String? {
        val raw = try {
            LanguageManager.getText(lang, key)
        } catch (_: Exception) {
            null
        } ?: return null

        val cleaned = stripBrackets(raw).trim()
        if (cleaned.equals(key, ignoreCase = true)) return null
        if (cleaned.isBlank()) return null
        return cleaned
    }

    // Lookup order is the short field key, then the full question ID, then the stored question
    // text, and finally the field made readable: "first_name" becomes "First name".
    private fun localizeQuestionLabel(questionId: String, fallbackQuestionText: String?, lang: String): String {
        val field = questionId.substringAfterLast('-', questionId)

        translate(lang, field)?.let { return it }
        translate(lang, questionId)?.let { return it }

        if (!fallbackQuestionText.isNullOrBlank()) return fallbackQuestionText

        return field.replace('_', ' ').let { s ->
            if (s.isEmpty()) s else s[0].titlecase() + s.substring(1)
        }
    }

    // The first translation found wins: the raw value as a key, then its normalised form alone and
    // with the field as a prefix, otherwise the raw value with brackets stripped.
    private fun localizeAnswerValue(field: String, raw: String, lang: String): String {
        if (raw == "") return raw

        // Values matching this pattern are shown unchanged
        val matchesRawPattern = raw.matches(Regex(""))
        if (matchesRawPattern) return raw

        translate(lang, raw)?.let { return it }

        val norm = raw.lowercase().replace(Regex(""), "_").trim(*charArrayOf())

        // With field "colour" and normalised value "red", the keys tried are "red", "colour_red"
        // and "colour-red".
        if (norm.isNotBlank()) {
            translate(lang, norm)?.let { return it }
            translate(lang, "${field}_$norm")?.let { return it }
            translate(lang, "$field-$norm")?.let { return it }
        }

        return stripBrackets(raw)
    }

    // ---------------------------
    // UI helpers
    // ---------------------------
    private fun addHeaderRow(table: TableLayout, headers: List<String>) {
        // Header cells are bold and in the order given; a divider follows the row like every body
        // row.
        val row = TableRow(activity)
        headers.forEach { h -> row.addView(makeHeaderCell(h)) }
        table.addView(row)
        addDivider(table)
    }

    // colorOverrides sets text colour and cellBgOverrides sets cell background, both keyed by
    // 0-based column index; columns without an entry keep the default. Cell backgrounds are drawn
    // over rowBgColor.
    private fun addRow(
        table: TableLayout,
        cells: List<String>,
        colorOverrides: Map<Int, Int> = emptyMap(),
        rowBgColor: Int? = null,
        cellBgOverrides: Map<Int, Int> = emptyMap()
    ) {
        val row = TableRow(activity)
        if (rowBgColor != null) row.setBackgroundColor(rowBgColor)

        cells.forEachIndexed { i, text ->
            row.addView(makeBodyCell(text, colorOverrides[i], cellBgOverrides[i]))
        }

        table.addView(row)
        addDivider(table)
    }

    // The row, not each cell, gets the click listener, so a tap anywhere on it calls onClick.
    private fun addClickableRow(
        table: TableLayout,
        cells: List<String>,
        onClick: () -> Unit,
        colorOverrides: Map<Int, Int> = emptyMap(),
        cellBgOverrides: Map<Int, Int> = emptyMap()
    ) {
        val row = TableRow(activity)
        row.isClickable = true
        row.isFocusable = true
        row.setBackgroundColor(Color.TRANSPARENT)
        row.setOnClickListener { onClick() }

        cells.forEachIndexed { i, text ->
            row.addView(makeBodyCell(text, colorOverrides[i], cellBgOverrides[i]))
        }

        table.addView(row)
        addDivider(table)
    }

    // Disabled rows get no listener and are dimmed to 60% alpha so they read as unavailable.
    private fun addDisabledRow(
        table: TableLayout,
        cells: List<String>,
        colorOverrides: Map<Int, Int> = emptyMap(),
        cellBgOverrides: Map<Int, Int> = emptyMap()
    ) {
        val row = TableRow(activity)
        row.isClickable = false
        row.isEnabled = false
        row.alpha = 0.6f

        cells.forEachIndexed { i, text ->
            row.addView(makeBodyCell(text, colorOverrides[i], cellBgOverrides[i]))
        }

        table.addView(row)
        addDivider(table)
    }

    // A 1dp full-width view is added after every row, so the table holds two children per row.
    private fun addDivider(table: TableLayout) {
        val divider = android.view.View(activity)
        divider.layoutParams = TableLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(1)
        )
        divider.setBackgroundColor(0xFFDDDDDD.toInt())
        table.addView(divider)
    }

    private fun makeHeaderCell(text: String): TextView {
        return TextView(activity).apply {
            this.text = text
            setPadding(dp(12), dp(10), dp(12), dp(10))
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun makeBodyCell(text: String, textColor: Int? = null, bgColor: Int? = null): TextView {
        return TextView(activity).apply {
            this.text = text
            setPadding(dp(12), dp(10), dp(12), dp(10))
            textSize = 15f
            textColor?.let { setTextColor(it) }
            bgColor?.let { setBackgroundColor(it) }
        }
    }

    // Converts density-independent pixels to pixels with rounding; at density 2.75, dp(12) gives
    // 33.
    private fun dp(value: Int): Int {
        val d = activity.resources.displayMetrics.density
        return (value * d).roundToInt()
    }

    // Throws IllegalStateException after logging and showing a toast when the ID is absent from
    // the current layout, which stops the screen setup that called it. The cast is unchecked, so a
    // view of another type fails where the caller uses it, not here.
    private fun <T : View> requireView(id: Int, name: String): T {
        val v = activity.findViewById<View>(id)
        if (v == null) {
            // The translated template is expected to contain "%s", which is replaced with the
            // view's name.
            val msg = (translate(safeLang(), "view_missing") ?: "Fehlende View: %s").replace("%s", name)
            Log.e(tag, msg)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            throw IllegalStateException(msg)
        }
        @Suppress("UNCHECKED_CAST")
        return v as T
    }

    // ---------------------------
    // Header/questionnaire helpers
    // ---------------------------
    private fun extractQuestionnaireNumber(id: String): Int? {
        // Matching is case-insensitive through lowercase and anchored at the start, so
        // "Questionnaire_3_extra" gives 3; a digit run too large for Int gives null and sorts
        // last.
        val m = Regex("^questionnaire_(\\d+)").find(id.lowercase())
        return m?.groupValues?.get(1)?.toIntOrNull()
    }

    // client_code values pass through untranslated so the code itself is never replaced by a
    // translation.
    private fun localizeHeaderValue(headerId: String, raw: String, lang: String): String {
        if (headerId == "client_code") return raw

        fun norm(s: String) = s.lowercase()
            .replace(Regex(""), "_")
            .trim(*charArrayOf())

        // Candidates are tried in the order added: a fixed token for Done, Not Done or None, then
        // the raw value, then its normalised form if different, then header-prefixed forms, e.g.
        // "Not Done" first tries "not_done".
        val candidates = buildList {
            // Snapshot-specific tokens
            when (raw) {
                "Done" -> add("done")
                "None" -> add("none")
                "Not Done" -> add("not_done")
            }

            // Value-as-key
            add(raw)
            val n = norm(raw)
            if (n.isNotBlank() && n != raw) add(n)

            // Header-based variants
            if (n.isNotBlank()) {
                add("${headerId}_$n")
                add("${headerId}-$n")
            }
        }

        // The first candidate with a usable translation wins; if none has one, the raw value is
        // shown with brackets stripped.
        for (k in candidates) {
            translate(lang, k)?.let { return it }
        }

        return stripBrackets(raw)
    }

    // Reads questionnaire_order.json from assets as an array of objects and takes each "file" name
    // without ".json". Entries that are not objects are skipped, and any read or parse failure
    // gives an empty list, so ordering then rests on the database IDs alone.
    private fun loadQuestionnaireIdsFromAssets(): List<String> {
        return try {
            val text = activity.assets
                .open("questionnaire_order.json")
                .bufferedReader()
                .use { it.readText() }

            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { idx ->
                val obj = arr.optJSONObject(idx) ?: return@mapNotNull null
                obj.optString("file").removeSuffix(".json")
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
