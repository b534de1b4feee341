/*
 * Pairs an integer choice value with an optional next-question id, null by default.
 */
package com.pritero.test1

data class ValueOption(val value: Int, val nextQuestionId: String? = null)
