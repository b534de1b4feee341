/*
 * Builds the twelve localized month entries for a language by looking up fixed month keys in
 * LanguageManager.
 */
package com.pritero.test1

object Months {
    /**
     * The list is in calendar order with January at index 0, and names are looked up on every
     * call, so each call uses the given languageID.
     */
    fun getAllMonths(languageID: String): List<Any> = listOf(
        Month(LanguageManager.getText(languageID, "january")),
        Month(LanguageManager.getText(languageID, "february")),
        Month(LanguageManager.getText(languageID, "march")),
        Month(LanguageManager.getText(languageID, "april")),
        Month(LanguageManager.getText(languageID, "may")),
        Month(LanguageManager.getText(languageID, "june")),
        Month(LanguageManager.getText(languageID, "july")),
        Month(LanguageManager.getText(languageID, "august")),
        Month(LanguageManager.getText(languageID, "september")),
        Month(LanguageManager.getText(languageID, "october")),
        Month(LanguageManager.getText(languageID, "november")),
        Month(LanguageManager.getText(languageID, "december"))
    )
}
