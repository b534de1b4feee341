/*
 * Robolectric tests that drive MainActivity and LoginManager against an external stub server. The
 * helpers do the UI work: start builds the activity, submit fills the newest dialog's EditTexts in
 * view order and presses its positive button, and await polls a condition while draining the main
 * looper so callbacks posted from background work get delivered. The tests cover login and
 * database download, forced password change, startup with stored credentials, upload followed by a
 * refused process exit, and the download button. The upload test reads the stub's database file
 * from disk to check what arrived.
 */
package com.pritero.test1

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.pritero.test1.data.Answer
import com.pritero.test1.data.Client
import com.pritero.test1.data.CompletedQuestionnaire
import java.io.File
import java.security.Permission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs that talk to the server, against the running stub (stubs/start.sh; surefire's argLine points the JVM at it). */
@RunWith(RobolectricTestRunner::class)
class StubServerJobsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val refusal = "Benutzername oder Passwort falsch." // the stub's message

    /**
     * Runs every task queued on the main looper, so UI callbacks posted from background threads
     * actually execute.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The opening screen is recognised by its upload button, because findViewById returns null
     * while another layout is shown.
     */
    private fun onOpeningScreen(activity: MainActivity) = activity.findViewById<View>(R.id.uploadButton) != null

    /**
     * Polls every 50 ms for up to 20 s and idles the looper each round; when time runs out, check
     * throws IllegalStateException naming what was awaited.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * Collects EditTexts depth-first in child order; submit relies on this order, and zip silently
     * drops surplus fields or texts.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types the texts into the latest dialog's fields and presses its positive button. */
    private fun submit(vararg texts: String): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        edits(dialog.window!!.decorView).zip(texts).forEach { (field, text) -> field.setText(text) }
        // The dialog is either an AppCompat or a framework AlertDialog; any other type makes the
        // cast throw ClassCastException.
        val ok = (dialog as? androidx.appcompat.app.AlertDialog)?.getButton(BUTTON_POSITIVE)
            ?: (dialog as android.app.AlertDialog).getButton(BUTTON_POSITIVE)
        ok.performClick()
        idle()
        return dialog
    }

    /** Logs in through the app's LoginManager; returns the token or the refusal message. */
    private fun login(user: String, password: String): String {
        // Success and failure callbacks both write result, so the wait ends on either outcome and
        // the caller gets a token or a message.
        var result: String? = null
        LoginManager.loginUserWithCredentials(app, user, password, { result = it }, { result = it })
        await("login") { result != null }
        return result!!
    }

    @Test
    fun j1_firstStartLogsInAndDownloadsTheDatabase() {
        // A write-ahead log left by an earlier database beside the missing file goes with the download, so it is never replayed onto it.
        val dbFile = app.getDatabasePath("questionnaire_database").apply { parentFile!!.mkdirs() }
        // With write-ahead logging on, the CREATE TABLE leaves bytes in the -wal file, which are
        // read before use closes the database.
        val staleWal = SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.enableWriteAheadLogging()
            db.execSQL("CREATE TABLE stale (x)")
            File(dbFile.path + "-wal").readBytes()
        }
        // deleteDatabase removes the file and its companion files; writing the log back afterwards
        // leaves only a stale WAL beside a missing database.
        SQLiteDatabase.deleteDatabase(dbFile)
        File(dbFile.path + "-wal").writeBytes(staleWal)
        val activity = start()
        val first = submit("user01", "wrong")
        // A new dialog replacing the first one means the app showed the login again after the
        // refusal.
        await("the refusal") { ShadowDialog.getLatestDialog() !== first }
        // The expected toast is the login_failed_with_reason text with its {reason} placeholder
        // replaced by the stub's message.
        assertEquals(textDe("login_failed_with_reason").replace("{reason}", refusal), ShadowToast.getTextOfLatestToast())

        submit("user01", "pw1")
        await("the opening screen") { onOpeningScreen(activity) }
        assertFalse(File(dbFile.path + "-wal").exists())
        // The token must be exactly 64 lowercase hex characters.
        assertTrue(TokenStore.getToken(app)!!.matches(Regex("[0-9a-f]{64}")))
        // the downloaded file is the app's database: Room opens it
        runBlocking { MyApp.database.clientDao().getAllClients() }
    }

    @Test
    fun j2_markedAccountMustChangeItsPassword() {
        val activity = start()
        submit("newcoach", "start1")
        // This waits for a framework AlertDialog, so the change dialog is told apart from an
        // AppCompat login dialog.
        await("the change dialog") { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        val change = ShadowDialog.getLatestDialog()
        // The first two fields are the new password and its repetition; they are kept to read
        // their errors later.
        val (new1, new2) = edits(change.window!!.decorView)
        submit("abc12", "abc12")
        // "abc12" has five characters, so the length rule fires on the first field.
        assertEquals("Mindestens 6 Zeichen.", new1.error?.toString())
        submit("geheim1", "geheim2")
        assertEquals("Passwörter stimmen nicht überein.", new2.error?.toString())
        // After both validation errors, the dialog must still be open.
        assertTrue(change.isShowing)

        submit("geheim1", "geheim1")
        await("the opening screen") { onOpeningScreen(activity) }
        assertEquals("newcoach", TokenStore.getUsername(app))
        // After the change, the stub refuses the old password and issues a 64-character token for
        // the new one.
        assertEquals(refusal, login("newcoach", "start1"))
        assertEquals(64, login("newcoach", "geheim1").length)
    }

    @Test
    fun j3_storedCredentialsAndLocalDatabaseOpenAtOnce() {
        // A well-formed fake token plus an open writable database means both stored credentials
        // and a local file exist before start.
        TokenStore.save(app, "ab".repeat(32), "user01")
        MyApp.database.openHelper.writableDatabase
        val activity = start()
        assertTrue(onOpeningScreen(activity))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("ab".repeat(32), TokenStore.getToken(app))
    }

    @Test
    fun j12_uploadSendsTheLocalDatabaseThenDeletesItAndEnds() {
        login("user01", "pw1")
        // The nanoTime suffix keeps the client code unique, so rows from earlier runs in the
        // stub's database cannot match.
        val code = "J12-${System.nanoTime()}"
        runBlocking {
            MyApp.database.clientDao().insertClient(Client(code))
            MyApp.database.answerDao().insertAnswers(listOf(Answer(code, "intake-q1", "ja")))
            MyApp.database.completedQuestionnaireDao().insert(CompletedQuestionnaire(code, "intake", isDone = true, sumPoints = 7))
        }
        val activity = start()

        // DatabaseUploader ends the app with System.exit(0) inside a try/catch: refuse it so this JVM lives on.
        val exits = java.util.concurrent.CopyOnWriteArrayList<Int>()
        System.setSecurityManager(object : SecurityManager() {
            // Empty permission checks allow everything else, so only exit is blocked.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit refused by the test") }
        })
        try {
            activity.findViewById<Button>(R.id.uploadButton).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick()
            await("the upload") { exits.isNotEmpty() }
        } finally {
            // Restoring in finally keeps later tests free of the exit-refusing manager, even after
            // a timeout.
            System.setSecurityManager(null)
        }
        // Exactly one exit attempt is expected, with status 0.
        assertEquals(listOf(0), exits)
        assertFalse(app.getDatabasePath("questionnaire_database").exists())

        // The stub's database file sits beside the hosts file the JVM is pointed at.
        val stubDb = File(File(System.getProperty("jdk.net.hosts.file")!!).parentFile, "qdb.sqlite")
        SQLiteDatabase.openDatabase(stubDb.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT a.answerValue, c.sumPoints FROM clients JOIN answers a USING (clientCode) " +
                "JOIN completed_questionnaires c USING (clientCode) WHERE clientCode = ?", arrayOf(code)).use {
                assertTrue(it.moveToFirst())
                assertEquals("ja", it.getString(0))
                assertEquals(7, it.getInt(1))
            }
        }
    }

    @Test
    fun j13_downloadButtonOnlyAsksForLoginAndBackLeaves() {
        TokenStore.save(app, "ab".repeat(32), "user01")
        MyApp.database.openHelper.writableDatabase
        val activity = start()
        // the (hidden) button works only without a local database, e.g. once an upload deleted it
        MyApp.database.close()
        app.deleteDatabase("questionnaire_database")
        activity.finishQuestionnaire()
        activity.findViewById<Button>(R.id.downloadButton).performClick()
        // Even with a stored token, the button only asks for a login.
        assertEquals(textDe("login_required"), ShadowToast.getTextOfLatestToast())

        activity.onBackPressed()
        // Back on this screen finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
