package com.pritero.test1

/**
 * Inclusive bounds of a value spinner, e.g. min 1 and max 5 offers 1 to 5.
 */
data class Range(val min: Int, val max: Int)
