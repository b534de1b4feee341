package com.pritero.test1

const val MAX_VALUE_AGE = 122
/**
 * Read once on first access, so the year stays fixed while the process runs.
 */
val MAX_VALUE_YEAR: Int = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
