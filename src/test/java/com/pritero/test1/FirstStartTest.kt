/*
 * Checks the first start with no stored credentials: MainActivity shows a login AlertDialog, and
 * pressing OK with only the user name filled gives the please_username_password toast and a new
 * dialog.
 */
package com.pritero.test1

import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {

    @Test
    fun withoutCredentialsTheLoginDialogShowsAndRefusesAnEmptyField() {
        // Unlike startOffline, no credentials are saved first. setup() runs create, start and
        // resume, so the dialog is already showing.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(LanguageManager.getText("GERMAN", "login_required_title"),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        // The first child of the dialog's custom view is a container whose first field takes the
        // user name. The password field stays empty.
        val content = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (content.getChildAt(0) as EditText).setText("user01")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted before the toast and the latest dialog are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(LanguageManager.getText("GERMAN", "please_username_password"), ShadowToast.getTextOfLatestToast())
        val again = ShadowDialog.getLatestDialog()
        // The refused dialog is replaced by another instance rather than left open.
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
    }
}
