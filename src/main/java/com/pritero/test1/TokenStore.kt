/*
 * Keeps the login token, username and login time in one private SharedPreferences store. save
 * writes all three in a single asynchronous apply, and clear wipes the whole store. The getters
 * return null, or 0 for the timestamp, when nothing has been saved.
 */
package com.pritero.test1

import android.content.Context

object TokenStore {
    private const val PREF = "qdb_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user"
    private const val KEY_LOGIN_TS = "login_ts"

    fun save(context: Context, token: String, username: String) {
        // Wall-clock milliseconds since the epoch.
        val now = System.currentTimeMillis()
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, username)
            .putLong(KEY_LOGIN_TS, now)
            .apply()
    }

    fun getToken(context: Context): String? =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun getUsername(context: Context): String? =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_USER, null)

    fun getLoginTimestamp(context: Context): Long =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_LOGIN_TS, 0L)

    fun clear(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
