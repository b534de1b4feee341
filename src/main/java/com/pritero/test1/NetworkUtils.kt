/*
 * Reports whether the device has an active network that both offers internet and has been
 * validated by the system; a missing service, network or capability set, or a permission error,
 * gives false.
 */
package com.pritero.test1

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    fun isOnline(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (_: SecurityException) {
            // Fehlt z.B. ACCESS_NETWORK_STATE im Manifest → konservativ false
            false
        }
    }
}
