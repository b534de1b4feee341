/*
 * Holds mutable values shared across the whole process in one singleton object.
 */
package com.pritero.test1

object GlobalValues {
    var INTEGRATION_INDEX = 0
    var LAST_CLIENT_CODE: String? = null
    var LOADED_CLIENT_CODE : String? = null
}
