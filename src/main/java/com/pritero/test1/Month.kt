package com.pritero.test1

/**
 * One month as the date spinner shows it; the spinner displays toString, so that is the localized name.
 */
data class Month(val name: String) {
    override fun toString(): String = name
}
