package com.pritero.test1

import java.text.Collator
import java.util.Locale

object Countries {
    private val languageTags = mapOf(
        "GERMAN" to "de", "ENGLISH" to "en", "FRENCH" to "fr", "ROMANIAN" to "ro", "ARABIC" to "ar",
        "POLISH" to "pl", "TURKISH" to "tr", "UKRAINIAN" to "uk", "RUSSIAN" to "ru", "SPANISH" to "es"
    )

    /**
     * All ISO country names in the given language, sorted for that language. An unknown language
     * gives German names, like LanguageManager.
     */
    fun getAllCountries(languageID: String): List<String> {
        val locale = Locale.forLanguageTag(languageTags[languageID] ?: "de")
        return Locale.getISOCountries()
            .map { Locale.Builder().setRegion(it).build().getDisplayCountry(locale) }
            .sortedWith(Collator.getInstance(locale))
    }
}
