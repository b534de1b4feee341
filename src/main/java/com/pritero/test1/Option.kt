/*
 * Pairs a choice key with an optional next-question id, null by default.
 */
package com.pritero.test1

data class Option(val key: String, val nextQuestionId: String? = null)
