/*
 * Localizes views by treating each view's String tag as a LanguageManager key. localizeViewTree
 * walks the view tree recursively and sets hints on text fields and text on other text views.
 */
package com.pritero.test1

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

object LocalizationHelper {

    // EditText-Hint mit getText(...)
    fun EditText.setLocalizedHint(languageID: String, key: String) {
        hint = LanguageManager.getText(languageID, key)
    }

    // Button-Text mit getText(...)
    fun Button.setLocalizedText(languageID: String, key: String) {
        text = LanguageManager.getText(languageID, key)
    }

    // Lokalisiert eine View anhand ihres String-Tags, ViewGroups rekursiv
    fun localizeViewTree(root: View, languageID: String) {
        val tag = root.tag as? String
        // EditText is matched before TextView because it is one, so a tagged EditText gets a
        // localized hint instead of its text being replaced.
        when (root) {
            is EditText -> tag?.let { root.setLocalizedHint(languageID, it) }
            is Button   -> tag?.let { root.setLocalizedText(languageID, it) }
            is TextView -> if (root !is Button && tag != null)
                root.text = LanguageManager.getText(languageID, tag)
            is RadioButton -> tag?.let { root.text = LanguageManager.getText(languageID, it) }
            is CheckBox    -> tag?.let { root.text = LanguageManager.getText(languageID, it) }
            is ViewGroup -> {
                // Descends into every child, so one call on a root localizes all tagged views
                // below it with the same languageID.
                for (i in 0 until root.childCount) {
                    localizeViewTree(root.getChildAt(i), languageID)
                }
            }
        }
    }
}
