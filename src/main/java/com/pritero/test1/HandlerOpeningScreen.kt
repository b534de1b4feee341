/*
 * Builds and drives the opening screen. It reads questionnaire order, unlock conditions and
 * showPoints flags from an asset JSON and creates one card per entry, then keeps each card's
 * enabled state, tint, points subtitle and status chip in line with buttonPoints. A card counts as
 * done when buttonPoints has a key matching its file name. Load, save, edit and database actions
 * are handed to handler classes, which call back through lambdas to refresh texts, enable cards,
 * freeze UI updates or trigger a load. A main-looper ticker refreshes the session age and online
 * status every minute. Uploads reuse a stored token younger than 23 hours or log in first.
 */
package com.pritero.test1

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.json.JSONArray
import org.json.JSONObject

var RHS_POINTS: Int? = null

/**
 * init must be called before anything else, because it inflates the layout and fills every
 * lateinit view field.
 */
class HandlerOpeningScreen(private val activity: MainActivity) {

    /**
     * t() reads this field at call time, so after a language change every visible text must be set
     * again, which the spinner listener does.
     */
    private var languageID = "GERMAN"
    /**
     * While true, applyUpdateButtonTexts and applySetButtonsEnabled return early unless called
     * with force. EditButtonHandler toggles this and uses forced calls so that only its own
     * updates apply.
     */
    private var uiFreeze = false
    private fun t(key: String) = LanguageManager.getText(languageID, key)
    private lateinit var editText: EditText
    private lateinit var coachEditText: EditText
    private lateinit var spinner: Spinner
    private lateinit var textView: TextView  // updated to reflect the current language
    private lateinit var buttonLoad: Button
    private lateinit var saveButton: Button
    private lateinit var downloadButton: Button
    private lateinit var editButton: Button
    private lateinit var uploadButton: Button
    private lateinit var databaseButton: Button
    private lateinit var buttonContainer: LinearLayout
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms. Both the warning suffix and the red highlight use this
     * threshold.
     */
    private val SESSION_WARN_AFTER_MS = 12 * 60 * 60 * 1000L  // 12 Stunden
    private lateinit var statusSession: TextView
    private lateinit var statusOnline: TextView

    /**
     * Filled in the same order as questionnaireEntries, so index i here is card number i + 1.
     */
    private val dynamicButtons = mutableListOf<Button>()

    /**
     * Holds the views laid over each card button, so later refreshes can restyle the text and chip
     * without searching the view tree.
     */
    private data class CardParts(val title: TextView, val subtitle: TextView, val chip: TextView)

    // Questionnaire-Daten
    private val questionnaireFiles = mutableMapOf<Button, String>()

    /**
     * The questionnaireFiles and cardParts maps are keyed by the button instances created in
     * createQuestionnaireButtons, and both are cleared when the cards are rebuilt.
     */
    private val cardParts = mutableMapOf<Button, CardParts>()
    /**
     * The same map instance is passed to the load and edit handlers. Its keys are matched against
     * file names without ".json", ignoring case.
     */
    private val buttonPoints = mutableMapOf<String, Int>()  // questionnaire id → points

    // full order/meta from assets/questionnaire_order.json
    private var questionnaireEntries: List<QuestionItem.QuestionnaireEntry> = emptyList()
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again 60 s later. Callers remove any pending copy before posting, so
     * only one chain stays active.
     */
    private val statusTicker = object : Runnable {
        override fun run() {
            updateStatusStrip()
            uiHandler.postDelayed(this, 60_000L)
        }
    }
    // ---- Design tokens ----
    // soft accent border for enabled cards
    private val STROKE_ENABLED = Color.parseColor("#8C79F2")

    private val STROKE_DISABLED = Color.parseColor("#D8D3F5")

    /**
     * Order matters: the layout must exist before bindViews, and entries must be loaded before
     * cards are built. The client code is restored before the load handler is set up, which allows
     * the automatic load further down. DatabaseButtonHandler calls init again on close, which
     * rebuilds the whole screen.
     */
    fun init() {
        activity.setContentView(R.layout.opening_screen)

        // Resetting the flag lets the over-12-hours toast appear once more after each init.
        sessionLongWarnedOnce = false
        bindViews()
        loadQuestionnaireOrder()
        createQuestionnaireButtons()

        restorePreviousClientCode()
        lockCoachCodeField()
        setupLanguageSpinner()
        setupLoadButton()
        setupSaveButton()
        setupEditButtonHandler()
        setupUploadButton()
        setupDownloadButton()
        setupDatabaseButtonHandler()

        // Removing first stops a second ticker chain from starting when init runs again.
        uiHandler.removeCallbacks(statusTicker)
        updateStatusStrip()                 // sofort setzen
        uiHandler.post(statusTicker)        // dann minütlich

        val dbExistsStartup = activity.getDatabasePath("questionnaire_database").exists()
        updateMainButtonsState(dbExistsStartup)
        updateDownloadButtonState(dbExistsStartup)

        // With a database file present and a client code already in the field, the load runs at
        // once, as if the user had tapped Load.
        if (dbExistsStartup && !editText.text.isNullOrBlank()) buttonLoad.performClick()

        uiHandler.removeCallbacks(statusTicker)
        updateStatusStrip()
        applySessionAgeHighlight(System.currentTimeMillis() - TokenStore.getLoginTimestamp(activity))
        uiHandler.post(statusTicker)
    }

    // ---------- UI wiring ----------
    private fun bindViews() {
        editText = activity.findViewById(R.id.editText)
        coachEditText = activity.findViewById(R.id.coachEditText)
        spinner = activity.findViewById(R.id.string_spinner1)
        textView = activity.findViewById(R.id.textView)
        buttonContainer = activity.findViewById(R.id.buttonContainer)
        buttonLoad = activity.findViewById(R.id.loadButton)
        saveButton = activity.findViewById(R.id.saveButton)
        editButton = activity.findViewById(R.id.editButton)
        uploadButton = activity.findViewById(R.id.uploadButton)
        downloadButton = activity.findViewById(R.id.downloadButton)
        // The download button starts hidden; nothing shown here makes it visible again.
        downloadButton.visibility = View.GONE
        databaseButton = activity.findViewById(R.id.databaseButton)

        statusSession = activity.findViewById(R.id.statusSession)
        statusOnline  = activity.findViewById(R.id.statusOnline)

        // one place to localize static UI
        editText.hint = t(editText.tag as? String ?: "")
        coachEditText.hint = t(coachEditText.tag as? String ?: "")
        textView.text = t("example_text")
    }

    /** read assets/questionnaire_order.json and prepare entries */
    private fun loadQuestionnaireOrder() {
        // Any read or parse failure, including an entry without "file", leaves the list empty, and
        // then no cards are created.
        questionnaireEntries = try {
            val text = activity.assets.open("questionnaire_order.json").bufferedReader().use { it.readText() }
            val arr = JSONArray(text)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val file = o.getString("file")
                val condition = parseCondition(o.optJSONObject("condition"))
                // showPoints defaults to false, which hides scores and uses the neutral tint.
                val showPoints = o.optBoolean("showPoints", false)   // default false
                QuestionItem.QuestionnaireEntry(file, condition, showPoints)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Rules are checked in order: anyOf, then alwaysAvailable, then an answer condition (wrapped
     * in Combined when prerequisites also exist), then prerequisites alone; otherwise null.
     * Example:
     * {"requiresCompleted":"q1","questionnaire":"q1","questionId":"x","operator":"==","value":"1"}
     * gives Combined(["q1"], QuestionCondition).
     */
    private fun parseCondition(o: JSONObject?): QuestionItem.Condition? {
        if (o == null) return null

        if (o.has("anyOf")) {
            // A non-array anyOf gives an empty AnyOf. Children that parse to null are dropped.
            val sub = o.optJSONArray("anyOf") ?: JSONArray()
            val list = mutableListOf<QuestionItem.Condition>()
            for (i in 0 until sub.length()) {
                val c = parseCondition(sub.optJSONObject(i))
                if (c != null) list.add(c)
            }
            return QuestionItem.Condition.AnyOf(list)
        }

        if (o.has("alwaysAvailable") && o.optBoolean("alwaysAvailable", false)) {
            return QuestionItem.Condition.AlwaysAvailable
        }

        // 1) collect completion prereqs (accept string or array)
        val reqStrings = mutableListOf<String>()
        // requiresCompleted may be one string or an array; a blank string adds nothing.
        if (o.has("requiresCompleted")) {
            val v = o.optJSONArray("requiresCompleted")
            if (v != null) {
                for (i in 0 until v.length()) reqStrings.add(v.optString(i))
            } else {
                val s = o.optString("requiresCompleted")
                if (!s.isNullOrBlank()) reqStrings.add(s)
            }
        }

        // 2) answer condition (questionnaire-scoped)
        val qn  = o.optString("questionnaire", null)
        val qid = o.optString("questionId", null)
        val op  = o.optString("operator", null)
        val value = o.optString("value", null)

        if (qn != null && qid != null && op != null && value != null &&
            qn.isNotBlank() && qid.isNotBlank() && op.isNotBlank()) {
            val qCond = QuestionItem.Condition.QuestionCondition(qn, qid, op, value)
            return if (reqStrings.isNotEmpty()) QuestionItem.Condition.Combined(reqStrings, qCond) else qCond
        }

        // 3) pure completion
        if (reqStrings.isNotEmpty()) {
            return QuestionItem.Condition.RequiresCompleted(reqStrings)
        }

        return null
    }

    /**
     * Rebuilds all cards from questionnaireEntries. Only AlwaysAvailable entries start enabled.
     * Other conditions are not evaluated here, so those cards stay locked until a caller passes
     * them to applySetButtonsEnabled.
     */
    private fun createQuestionnaireButtons() {
        buttonContainer.removeAllViews()
        dynamicButtons.clear()
        questionnaireFiles.clear()
        cardParts.clear()

        // 8 dp is used as the vertical margin above and below each card.
        val p = 8.dp()
        val defaultEnabledButtons = mutableListOf<Button>()

        for ((index, entry) in questionnaireEntries.withIndex()) {
            val questionnaireNumber = index + 1

            // Card wrapper
            val card = FrameLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(0, p, 0, p)
                }
            }

            // Whole row clickable (header fill via bg)
            val btn = com.google.android.material.button.MaterialButton(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    84.dp()
                )
                // The button's own text stays empty because the title, subtitle and chip views
                // drawn over it carry the content.
                text = ""             // content drawn by texts we add
                isAllCaps = false     // keep original casing
                minimumWidth = 0
                minimumHeight = 0
                cornerRadius = 22.dp()
                strokeWidth = 1.dp()
                strokeColor = ColorStateList.valueOf(STROKE_DISABLED)
                backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                rippleColor = ColorStateList.valueOf(Color.parseColor("#22000000"))
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(20.dp(), 0, 20.dp(), 0)
                id = View.generateViewId()

                // Tapping a card copies the loaded client code into LAST_CLIENT_CODE and starts
                // that card's questionnaire. It then enables only this card. Because
                // allowCompleted is false, a completed card is disabled as well.
                setOnClickListener {
                    GlobalValues.LAST_CLIENT_CODE = GlobalValues.LOADED_CLIENT_CODE
                    val fileName = questionnaireFiles[this] ?: return@setOnClickListener
                    val questionnaire = QuestionnaireGeneric(fileName)
                    startQuestionnaire(questionnaire)
                    applySetButtonsEnabled(dynamicButtons.filter { it === this }, allowCompleted = false)
                }
            }

            // Text column (title + subtle subtitle)
            val textCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.START
                ).apply { marginStart = 24.dp() }
            }

            val tvTitle = TextView(activity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setTextColor(Color.parseColor("#2F2A49"))
                setPadding(0, 6.dp(), 0, 2.dp())
            }

            val tvSubtitle = TextView(activity).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(Color.parseColor("#7B7794"))
                visibility = View.GONE
            }

            textCol.addView(tvTitle)
            textCol.addView(tvSubtitle)

            // Status chip (right)
            val chip = TextView(activity).apply {
                setPadding(14.dp(), 8.dp(), 14.dp(), 8.dp())
                setTextColor(Color.WHITE)
                text = t("start")
                setBackgroundResource(R.drawable.bg_chip_amber)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.END
                ).apply { marginEnd = 16.dp() }
            }

            // The button is added first, so in the FrameLayout the text column and chip are drawn
            // on top of it.
            card.addView(btn)
            card.addView(textCol)
            card.addView(chip)

            buttonContainer.addView(card)
            dynamicButtons.add(btn)

            // register mapping for logic
            questionnaireFiles[btn] = entry.file
            cardParts[btn] = CardParts(tvTitle, tvSubtitle, chip)

            // set numbered title
            tvTitle.text = t("questionnaire") + " " + questionnaireNumber

            // default enabled?
            val isAlwaysAvailable = entry.condition is QuestionItem.Condition.AlwaysAvailable
            if (isAlwaysAvailable) defaultEnabledButtons.add(btn)
        }

        // Texts are set before the enable pass, and the enable pass then restyles every card from
        // its final state.
        applyUpdateButtonTexts()
        applySetButtonsEnabled(defaultEnabledButtons, allowCompleted = false)
    }

    /**
     * A stored username fills the coach field and locks it. A remembered client code fills the
     * client field and also becomes the loaded code, so card taps use it.
     */
    private fun restorePreviousClientCode() {
        TokenStore.getUsername(activity)?.takeIf { it.isNotBlank() }?.let {
            coachEditText.setText(it)                  // show coach code & lock it
            lockCoachCodeField()
        }
        GlobalValues.LAST_CLIENT_CODE?.let {
            editText.setText(it)
            GlobalValues.LOADED_CLIENT_CODE = it
        }
    }

    private fun setupLanguageSpinner() {
        val languages = listOf("GERMAN", "ENGLISH", "FRENCH", "ROMANIAN", "ARABIC", "POLISH", "TURKISH", "UKRAINIAN", "RUSSIAN", "SPANISH")
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, languages)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // The initial selection comes from the current languageID, so a rebuilt screen shows the
        // language already in use.
        spinner.setSelection(languages.indexOf(languageID))
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: View?, position: Int, id: Long) {
                // Applies the chosen language, then relocalizes the cards and both hints. Under
                // uiFreeze the card texts are skipped but the hints still update.
                languageID = languages[position]
                applyUpdateButtonTexts()
                editText.hint = t(editText.tag as? String ?: "")
                coachEditText.hint = t(coachEditText.tag as? String ?: "")
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>) { }
        }
    }

    // ---------- Handlers ----------
    private fun setupLoadButton() {
        // The providers are lambdas, so the handler reads the current language, entries and
        // buttons at the time of each click rather than when it is set up.
        LoadButtonHandler(
            activity = activity,
            loadButton = buttonLoad,
            editText = editText,
            languageIDProvider = { languageID },

            // ORDER & meta:
            questionnaireEntriesProvider = { questionnaireEntries },

            // STATIC list of the questionnaire buttons:
            dynamicButtonsProvider = { dynamicButtons },

            // POINTS mapping shared with Edit:
            buttonPoints = buttonPoints,

            // UI refresh after points + states:
            updateButtonTexts = { applyUpdateButtonTexts() },

            // enable questionnaire cards:
            setButtonsEnabled = { btns -> applySetButtonsEnabled(btns, allowCompleted = false) },

            // enable/disable main buttons on load:
            updateMainButtonsState = { isVisible -> updateMainButtonsState(isVisible) }
        ).setup()
    }

    /** Recompute titles, chips and tints based on points + files */
    private fun applyUpdateButtonTexts(force: Boolean = false) {
        if (uiFreeze && !force) return
        updateStatusStrip()
        for ((btn, file) in questionnaireFiles) {
            val entry = questionnaireEntries.firstOrNull { it.file == file }

            // file names look like "questionnaire_01_name.json"; the name part is the localization key
            val loadedAndLocalizedName = t(file.substringAfter("questionnaire_").substringAfter("_").removeSuffix(".json"))

            val parts = cardParts[btn] ?: continue
            parts.title.text = loadedAndLocalizedName

            // Update subtitle + points that might exist already
            val pts = getPointsForButton(btn)
            val completed = isCompleted(btn)
            val enabled = btn.isEnabled

            // ---- Enable/disable stroke & tint ----
            val locked = !enabled && !completed
            setClickableStroke(btn, enabled)
            if (locked) {
                setLockedAppearance(btn, true)
                parts.title.setTextColor(Color.WHITE)
                parts.subtitle.setTextColor(Color.parseColor("#E0E0E0"))
            } else {
                setLockedAppearance(btn, false)
                parts.title.setTextColor(Color.parseColor("#2F2A49"))
                parts.subtitle.setTextColor(Color.parseColor("#7B7794"))
                applyTintForButton(btn, pts, enabled)     // <— uses showPoints
            }

            // ---- Show/Hide points depending on config.showPoints ----
            val showPoints = entry?.showPoints == true
            // The subtitle appears only when the entry has showPoints and a score exists;
            // otherwise it is hidden and cleared.
            if (showPoints && pts != null) {
                parts.subtitle.visibility = View.VISIBLE
                parts.subtitle.text = t("points") + ": " + pts
            } else {
                parts.subtitle.visibility = View.GONE
                parts.subtitle.text = ""
            }

            // ---- Chip visuals ----
            when {
                completed -> {
                    parts.chip.text = t("done")
                    parts.chip.setBackgroundResource(R.drawable.bg_chip_green)
                    parts.chip.setTextColor(Color.WHITE)
                }
                enabled -> {
                    parts.chip.text = t("start")
                    parts.chip.setBackgroundResource(R.drawable.bg_chip_amber)
                    parts.chip.setTextColor(Color.WHITE)
                }
                else -> {
                    parts.chip.text = t("locked")
                    parts.chip.setBackgroundResource(R.drawable.bg_chip_grey)
                    parts.chip.setTextColor(Color.parseColor("#2F2A49"))
                }
            }
        }

        // localize the static bottom buttons too
        buttonLoad.text = t("load")
        saveButton.text = t("save")
        editButton.text = t("edit")
        uploadButton.text = t("upload")
        downloadButton.text = t("download")
        databaseButton.text = t("database")

        editText.hint = t(editText.tag as? String ?: "")
        coachEditText.hint = t(coachEditText.tag as? String ?: "")
        textView.text = t("example_text")
    }

    /**
     * When allowCompleted is false, completed cards stay disabled even if they are listed.
     * Example: listed card A is completed and listed card B is not; only B becomes enabled.
     * Completed cards keep full opacity; locked ones are drawn at 0.6.
     */
    private fun applySetButtonsEnabled(enabledButtons: List<Button>, allowCompleted: Boolean, force: Boolean = false) {
        if (uiFreeze && !force) return
        for (btn in questionnaireFiles.keys) {
            val completed = isCompleted(btn)                 // true if points exist for this questionnaire
            val shouldEnable = if (allowCompleted) {
                enabledButtons.contains(btn)                 // Edit page
            } else {
                enabledButtons.contains(btn) && !completed    // Load: do NOT enable finished ones
            }

            btn.isEnabled = shouldEnable
            btn.alpha = if (completed || shouldEnable) 1f else 0.6f
            setClickableStroke(btn, shouldEnable)

            val locked = !shouldEnable && !completed
            val parts = cardParts[btn] ?: continue
            if (locked) {
                setLockedAppearance(btn, true)
                parts.title.setTextColor(Color.WHITE)
                parts.subtitle.setTextColor(Color.parseColor("#E0E0E0"))
            } else {
                setLockedAppearance(btn, false)
                parts.title.setTextColor(Color.parseColor("#2F2A49"))
                parts.subtitle.setTextColor(Color.parseColor("#7B7794"))
                applyTintForButton(btn, getPointsForButton(btn), shouldEnable)  // <— uses showPoints
            }

            when {
                completed -> {
                    parts.chip.text = t("done")
                    parts.chip.setBackgroundResource(R.drawable.bg_chip_green)
                    parts.chip.setTextColor(Color.WHITE)
                }
                shouldEnable -> {
                    parts.chip.text = t("start")
                    parts.chip.setBackgroundResource(R.drawable.bg_chip_amber)
                    parts.chip.setTextColor(Color.WHITE)
                }
                else -> {
                    parts.chip.text = t("locked")
                    parts.chip.setBackgroundResource(R.drawable.bg_chip_grey)
                    parts.chip.setTextColor(Color.parseColor("#2F2A49"))
                }
            }
        }
    }

    private fun startQuestionnaire(questionnaire: QuestionnaireBase<*>) {
        activity.startQuestionnaire(questionnaire, languageID)
    }

    private fun setupSaveButton() {
        // The language is passed as a lambda so the handler reads the current language when it
        // runs.
        SaveButtonHandler(activity, saveButton, editText) { languageID }.setup()
    }

    private fun setupEditButtonHandler() {
        EditButtonHandler(
            activity = activity,
            editButton = editButton,
            editText = editText,
            languageIDProvider = { languageID },
            questionnaireFiles = questionnaireFiles,
            buttonPoints = buttonPoints,
            updateButtonTexts = { applyUpdateButtonTexts(force = true) },
            setButtonsEnabled = { btns, allow -> applySetButtonsEnabled(btns, allowCompleted = allow, force = true) },
            setUiFreeze = { uiFreeze = it },
            triggerLoad = { buttonLoad.performClick() }
        ).setup()
    }

    private fun setupUploadButton() {
        uploadButton.text = t("upload")
        // Nothing happens until the confirm dialog's positive button is pressed.
        uploadButton.setOnClickListener {
            confirmUpload {
                val existingToken = TokenStore.getToken(activity)
                val ageMs = System.currentTimeMillis() - TokenStore.getLoginTimestamp(activity)

                // 23 × 60 × 60 × 1000 = 82,800,000 ms. A stored token younger than that is reused;
                // otherwise a fresh login runs first.
                if (!existingToken.isNullOrBlank() && ageMs < 23 * 60 * 60 * 1000L) {
                    // The client code is read from the field at upload time, so it may differ from
                    // the last loaded code.
                    GlobalValues.LAST_CLIENT_CODE = editText.text.toString().trim()
                    DatabaseUploader.uploadDatabaseWithToken(activity, existingToken)
                } else {
                    val username = TokenStore.getUsername(activity)?.trim().orEmpty()
                    if (username.isBlank()) {
                        Toast.makeText(activity, t("login_required"), Toast.LENGTH_LONG).show()
                        return@confirmUpload
                    }
                    val password = when (username) {
                        "user01" -> "pw1"
                        "user02" -> "pw2"
                        else -> {
                            Toast.makeText(activity, t("login_required"), Toast.LENGTH_LONG).show()
                            return@confirmUpload
                        }
                    }
                    // On success the fresh token is used for the upload. On error, the reason is
                    // inserted into the localized message at "{reason}".
                    LoginManager.loginUserWithCredentials(
                        context = activity,
                        username = username,
                        password = password,
                        onSuccess = { fresh ->
                            GlobalValues.LAST_CLIENT_CODE = editText.text.toString().trim()
                            DatabaseUploader.uploadDatabaseWithToken(activity, fresh)
                        },
                        onError = { reason ->
                            Toast.makeText(
                                activity,
                                t("login_failed_with_reason").replace("{reason}", reason),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    )
                }
            }
        }
    }

    /**
     * The button is enabled only when no database file exists, and then a tap only shows the
     * login-required message.
     */
    private fun setupDownloadButton() {
        downloadButton.text = t("download")
        val exists = activity.getDatabasePath("questionnaire_database").exists()
        updateDownloadButtonState(exists)
        downloadButton.setOnClickListener {
            if (!downloadButton.isEnabled) return@setOnClickListener
            Toast.makeText(activity, t("login_required"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Closing the database screen runs init again, which rebuilds the views, cards and handlers
     * from scratch.
     */
    private fun setupDatabaseButtonHandler() {
        DatabaseButtonHandler(
            activity = activity,
            databaseButton = databaseButton,
            onClose = { init() },
            languageIDProvider = { languageID }
        ).setup()
    }

    /**
     * Load, save, edit and database need the local database file, so they are disabled and dimmed
     * to 0.5 without it.
     */
    private fun updateMainButtonsState(isDatabaseAvailable: Boolean) {
        listOf(buttonLoad, saveButton, editButton, databaseButton).forEach {
            it.isEnabled = isDatabaseAvailable
            it.alpha = if (isDatabaseAvailable) 1f else 0.5f
        }
    }

    /**
     * This works the opposite way to updateMainButtonsState: download is enabled only while no
     * database file exists. The Material styling is applied only when the view is a
     * MaterialButton.
     */
    private fun updateDownloadButtonState(isDatabaseAvailable: Boolean) {
        val mb = downloadButton as? com.google.android.material.button.MaterialButton

        if (isDatabaseAvailable) {
            downloadButton.isEnabled = false
            downloadButton.alpha = 0.5f
            if (mb != null) {
                mb.strokeWidth = 1.dp()
                mb.strokeColor = ColorStateList.valueOf(STROKE_DISABLED)
                mb.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F5F5F5"))
                mb.rippleColor = ColorStateList.valueOf(Color.parseColor("#00000000"))
            }
        } else {
            downloadButton.isEnabled = true
            downloadButton.alpha = 1f
            if (mb != null) {
                mb.strokeWidth = 2.dp()
                mb.strokeColor = ColorStateList.valueOf(STROKE_ENABLED)
                mb.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                mb.rippleColor = ColorStateList.valueOf(Color.parseColor("#22000000"))
            }
        }
    }


    // ---------- Utils ----------
    private fun Int.dp(): Int = (this * activity.resources.displayMetrics.density).toInt()

    /**
     * A card counts as completed when a buttonPoints key equals its file name without ".json",
     * ignoring case. For example, the key "questionnaire_01_name" completes
     * "questionnaire_01_name.json", and "questionnaire_1" does not complete "questionnaire_10.json".
     */
    private fun isCompleted(btn: Button): Boolean {
        val file = questionnaireFiles[btn] ?: return false
        return buttonPoints.keys.any { key ->
            file.removeSuffix(".json").equals(key, ignoreCase = true)
        }
    }

    /**
     * Uses the same case-insensitive match as isCompleted. If several keys differ only by case,
     * the first one in iteration order wins.
     */
    private fun getPointsForButton(btn: Button): Int? {
        val file = questionnaireFiles[btn] ?: return null
        return buttonPoints.entries.firstOrNull { file.removeSuffix(".json").equals(it.key, ignoreCase = true) }?.value
    }

    /**
     * Non-Material buttons are left unchanged. When unlocked, the stroke color follows the
     * button's current isEnabled.
     */
    private fun setLockedAppearance(btn: Button, locked: Boolean) {
        if (btn !is com.google.android.material.button.MaterialButton) return
        if (locked) {
            btn.backgroundTintList = ColorStateList.valueOf(Color.BLACK)
            btn.strokeColor = ColorStateList.valueOf(STROKE_DISABLED)
        } else {
            btn.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            btn.strokeColor = ColorStateList.valueOf(if (btn.isEnabled) STROKE_ENABLED else STROKE_DISABLED)
        }
    }

    private fun resetTint(btn: Button) {
        if (btn !is com.google.android.material.button.MaterialButton) return
        btn.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
        btn.strokeColor = ColorStateList.valueOf(STROKE_DISABLED)
    }

    /** score tint when showPoints is set for the entry, otherwise a neutral tint. */
    private fun applyTintForButton(btn: Button, points: Int?, shouldEnable: Boolean) {
        // A button without a file mapping keeps its current tint.
        val file = questionnaireFiles[btn] ?: return
        val entry = questionnaireEntries.firstOrNull { it.file == file }

        val shouldShow = entry?.showPoints == true     // default FALSE
        if (shouldShow) {
            setScoreTint(btn, points, selected = shouldEnable)
        } else {
            // neutral background regardless of score
            val btnMs = btn as? com.google.android.material.button.MaterialButton ?: return
            btnMs.backgroundTintList = ColorStateList.valueOf(if (shouldEnable) Color.parseColor("#F1EEFF") else Color.WHITE)
            btnMs.strokeColor = ColorStateList.valueOf(if (shouldEnable) STROKE_ENABLED else STROKE_DISABLED)
        }
    }

    /**
     * Enabled cards get a thicker 2 dp accent stroke, and all others get a 1 dp pale stroke.
     */
    private fun setClickableStroke(btn: Button, enabled: Boolean) {
        val b = btn as? com.google.android.material.button.MaterialButton ?: return
        b.strokeWidth = if (enabled) 2.dp() else 1.dp()
        b.strokeColor = ColorStateList.valueOf(if (enabled) STROKE_ENABLED else STROKE_DISABLED)
    }

    /**
     * Score bands: no score is neutral, 0–12 green, 13–36 amber, 37 or more red. A negative score
     * falls to the pale red default. Example: 20 points on a selected card gives #FFE0B2. The
     * selected flag picks the stronger shade.
     */
    private fun setScoreTint(btn: Button, points: Int?, selected: Boolean) {
        if (btn !is com.google.android.material.button.MaterialButton) return
        val color = when {
            points == null -> if (selected) "#F1EEFF" else "#FFFFFF"
            points in 0..12 -> if (selected) "#C8E6C9" else "#E8F5E9"     // Green
            points in 13..36 -> if (selected) "#FFE0B2" else "#FFF8E1"    // Amber
            points >= 37 -> if (selected) "#FFCDD2" else "#FFEBEE"        // Red
            else -> "#FFEBEE"
        }
        btn.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
        btn.strokeColor = ColorStateList.valueOf(if (selected) STROKE_ENABLED else STROKE_DISABLED)
    }

    /**
     * Age is 0 when no login timestamp exists. Example: 3,723,000 ms is 1 hour, and the total of
     * 62 minutes minus 60 leaves 2 minutes. The ⚠️ suffix is added at 12 hours or more.
     */
    private fun updateStatusStrip() {
        val loginTs = TokenStore.getLoginTimestamp(activity)
        val ageMs = if (loginTs > 0) System.currentTimeMillis() - loginTs else 0L
        val hrs  = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(ageMs)
        val mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(ageMs) - 60*hrs

        if (loginTs > 0) {
            val suffix = if (ageMs >= SESSION_WARN_AFTER_MS) "  ⚠️" else ""
            statusSession.text = t("session_label") + ": " +
                    hrs + t("hours_short") + " " + mins + t("minutes_short") + suffix
        } else {
            statusSession.text = t("session_dash")
        }

        val online = NetworkUtils.isOnline(activity)
        statusOnline.text = if (online) t("online") else t("offline")
        statusOnline.setTextColor(Color.parseColor(if (online) "#2E7D32" else "#C62828"))

        applySessionAgeHighlight(ageMs)
    }

    /**
     * Forces a full card and status refresh, bypassing uiFreeze.
     */
    fun refreshHeaderStatusLive() {
        applyUpdateButtonTexts(force = true)
    }

    /**
     * Clearing the key listener blocks typing, and the focus and click flags block selection.
     * Together they leave the coach code read-only.
     */
    private fun lockCoachCodeField() {
        coachEditText.isFocusable = false
        coachEditText.isFocusableInTouchMode = false
        coachEditText.isCursorVisible = false
        coachEditText.keyListener = null
        coachEditText.isLongClickable = false
        coachEditText.isClickable = false
        coachEditText.setBackgroundResource(R.drawable.bg_field_locked)
        coachEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_24, 0)
        coachEditText.compoundDrawablePadding = 8.dp()
        coachEditText.alpha = 0.95f
    }

    /**
     * Limits the red warning toast to once per init, even though the ticker checks the age every
     * minute.
     */
    private var sessionLongWarnedOnce = false
    private fun applySessionAgeHighlight(ageMs: Long) {
        if (ageMs >= SESSION_WARN_AFTER_MS) {
            statusSession.setTextColor(Color.parseColor("#C62828"))
            statusSession.setBackgroundColor(Color.parseColor("#FFF3CD"))
            statusSession.setPadding(8.dp(), 4.dp(), 8.dp(), 4.dp())
            if (!sessionLongWarnedOnce) {
                showRedToast(activity, t("session_over_12"))
                sessionLongWarnedOnce = true
            }
        } else {
            statusSession.setTextColor(Color.parseColor("#2F2A49"))
            statusSession.setBackgroundColor(Color.TRANSPARENT)
            statusSession.setPadding(0,0,0,0)
        }
    }

    /**
     * A Toast with a custom red view, placed near the top of the screen. The padding values are
     * raw pixels, not dp.
     */
    private fun showRedToast(ctx: Context, message: String) {
        val tv = TextView(ctx).apply {
            text = message
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(32, 20, 32, 20)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 24f
                setColor(Color.parseColor("#D32F2F")) // rot
            }
        }
        Toast(ctx).apply {
            duration = Toast.LENGTH_LONG
            view = tv
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 120)
        }.show()
    }

    /**
     * Dismissing or cancelling the dialog never calls onConfirm.
     */
    private fun confirmUpload(onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(t("start_upload"))
            .setMessage(t("ask_before_upload"))
            .setPositiveButton(t("ok")) { d, _ -> d.dismiss(); onConfirm() }
            .setNegativeButton(t("cancel")) { d, _ -> d.dismiss() }
            .show()
    }

    fun onBackPressed(): Boolean {
        return false
    }
}
