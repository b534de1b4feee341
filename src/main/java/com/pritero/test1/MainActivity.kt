/*
 * Runs the app's entry screen. It starts offline right away when stored credentials and a
 * non-empty local database both exist; otherwise it loops a login dialog until a login and
 * database download succeed, or an older database can be used. HandlerOpeningScreen is created
 * only after one of these paths and then drives the opening screen. Two flags record whether a
 * questionnaire is running, and while one is, both onResume and the network callback (active
 * between onResume and onPause) skip header-status refreshes.
 */
package com.pritero.test1

import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Created on the first showBusy(true) and added to the window's decor view once; later calls
     * only toggle its visibility.
     */
    private var progress: ProgressBar? = null
    /**
     * Non-null exactly while a callback is registered, which stops a second registration.
     */
    private var netCb: NetworkCallback? = null
    /**
     * Stays null until the opening screen is initialized, either offline in onCreate or after
     * login; every refresh path checks it.
     */
    private var openingScreenHandler: HandlerOpeningScreen? = null

    /**
     * While true, network changes and onResume leave the opening screen header alone.
     */
    private var isInQuestionnaire: Boolean = false
    private var isFirstQuestionnairePage: Boolean = false

    fun isInQuestionnaire(): Boolean = isInQuestionnaire
    fun setInQuestionnaire(value: Boolean) {
        isInQuestionnaire = value
    }

    fun isFirstQuestionnairePage(): Boolean = isFirstQuestionnairePage
    fun setFirstQuestionnairePage(value: Boolean) {
        isFirstQuestionnairePage = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both username and token must be non-blank; if either is missing, the login dialog is
        // shown.
        val hasCreds = !TokenStore.getUsername(this).isNullOrBlank() &&
                !TokenStore.getToken(this).isNullOrBlank()
        val hasLocalDb = hasLocalDb()

        // offline sofort starten, wenn Creds + lokale DB vorhanden
        if (hasCreds && hasLocalDb) {
            val handler = HandlerOpeningScreen(this)
            openingScreenHandler = handler
            handler.init()
            return
        }

        // Login → Download → dann Init
        showLoginThenDownload()
    }

    /** Prüft, ob eine lokale Datenbank vorhanden und nicht leer ist */
    private fun hasLocalDb(): Boolean {
        val dbFile = getDatabasePath("questionnaire_database")
        // An empty file at that path counts as no database, so it does not allow the offline
        // start.
        return dbFile != null && dbFile.exists() && dbFile.length() > 0L
    }

    /** Login-Dialog, danach Download+Replace, dann Init des Startbildschirms */
    private fun showLoginThenDownload() {
        // kleines Layout für den Dialog
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        val etUser = EditText(this).apply {
            hint = translate("username_hint")
            setSingleLine(true)
        }
        val etPass = EditText(this).apply {
            hint = translate("password_hint")
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        content.addView(etUser)
        content.addView(etPass)

        AlertDialog.Builder(this)
            .setTitle(translate("login_required_title"))
            .setView(content)
            .setCancelable(false)
            .setPositiveButton(translate("login_btn")) { _, _ ->
                val user = etUser.text.toString().trim()
                val pass = etPass.text.toString()
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(this, translate("please_username_password"), Toast.LENGTH_SHORT).show()
                    // Opens a fresh dialog because pressing the positive button dismisses the
                    // current one; the typed username is not carried over.
                    showLoginThenDownload()
                    return@setPositiveButton
                }

                showBusy(true)
                LoginManager.loginUserWithCredentials(
                    context = this,
                    username = user,
                    password = pass,
                    onSuccess = { token ->
                        DatabaseDownloader.downloadAndReplaceDatabase(
                            context = this,
                            token = token
                        ) { ok ->
                            showBusy(false)
                            // A failed download still goes ahead when an older non-empty database
                            // exists, showing a warning; without one the login starts over.
                            if (ok || hasLocalDb()) {
                                if (!ok) Toast.makeText(this, translate("download_failed_use_offline"), Toast.LENGTH_LONG).show()
                                // Startbildschirm initialisieren
                                val handler = HandlerOpeningScreen(this)
                                openingScreenHandler = handler
                                handler.init()
                                // Unlike the offline start in onCreate, this path refreshes the
                                // header status right after init.
                                handler.refreshHeaderStatusLive()
                            } else {
                                Toast.makeText(this, translate("download_failed_no_local_db"), Toast.LENGTH_LONG).show()
                                showLoginThenDownload()
                            }
                        }
                    },
                    onError = { msg ->
                        showBusy(false)
                        val text = translate("login_failed_with_reason").replace("{reason}", msg)
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                        showLoginThenDownload()
                    }
                )
            }
            .setNegativeButton(translate("exit_btn")) { _, _ -> finishAffinity() }
            .show()
    }

    /**
     * Every dialog and toast text uses the boot language, because no user language is chosen
     * before the opening screen exists.
     */
    private fun translate(key: String): String {
        val languageID = getBootLanguageId()
        return LanguageManager.getText(languageID, key)
    }

    private fun getBootLanguageId(): String {
        return "GERMAN"   // Beim Start ohne Kontext -> Standardsprache
    }

    private fun showBusy(show: Boolean) {
        if (show) {
            if (progress == null) {
                progress = ProgressBar(this).apply { isIndeterminate = true }
                (window?.decorView as? ViewGroup)?.addView(progress)
            }
            progress?.visibility = View.VISIBLE
        } else {
            progress?.visibility = View.GONE
        }
    }

    /**
     * Converts dp to pixels and truncates: dp(20) at density 2.625 gives 52.5, stored as 52.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onResume() {
        super.onResume()
        // Registered on each resume and removed on pause, so connectivity changes are only seen
        // while the activity is in the foreground.
        registerNetworkCallback()
        // Nur außerhalb eines Fragebogens reagieren
        if (openingScreenHandler != null && !isInQuestionnaire) {
            openingScreenHandler?.refreshHeaderStatusLive()
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterNetworkCallback()
    }

    private fun registerNetworkCallback() {
        if (netCb != null) return
        val cm = getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        netCb = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                // ConnectivityManager calls these methods off the main thread, so the refresh is
                // posted with runOnUiThread; available, lost and capability changes all trigger
                // the same guarded refresh.
                runOnUiThread {
                    // Nur auf dem Startbildschirm reagieren
                    openingScreenHandler?.takeIf { _ -> !isInQuestionnaire }?.refreshHeaderStatusLive()
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    openingScreenHandler?.takeIf { _ -> !isInQuestionnaire }?.refreshHeaderStatusLive()
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                runOnUiThread {
                    openingScreenHandler?.takeIf { _ -> !isInQuestionnaire }?.refreshHeaderStatusLive()
                }
            }
        }
        cm.registerNetworkCallback(request, netCb!!)
    }

    private fun unregisterNetworkCallback() {
        val cb = netCb ?: return
        val cm = getSystemService(ConnectivityManager::class.java)
        cm.unregisterNetworkCallback(cb)
        // Cleared so the next onResume registers a new callback.
        netCb = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    fun startQuestionnaire(questionnaire: QuestionnaireBase<*>, languageID: String) {
        // The flags are set before attach and start, so network events arriving while the
        // questionnaire starts already skip the header refresh.
        isInQuestionnaire = true
        isFirstQuestionnairePage = true
        questionnaire.attach(this, languageID)
        questionnaire.startQuestionnaire()
    }

    override fun onBackPressed() {
        // The opening screen handler handles back first; the default behavior runs only when it
        // returns false or no handler exists.
        if (openingScreenHandler?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    fun finishQuestionnaire() {
        isInQuestionnaire = false
        isFirstQuestionnairePage = false
        // Rebuilds the opening screen after a questionnaire; this does nothing if no handler was
        // ever created.
        openingScreenHandler?.init()
    }
}
