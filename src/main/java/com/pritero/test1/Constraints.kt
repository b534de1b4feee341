/*
 * Holds two optional bound strings, each null when unset.
 */
package com.pritero.test1

data class Constraints(val notBefore: String? = null, val notAfter: String? = null)
