/*
 * Reports whether the active network is connected, answering false when the connectivity service
 * or its active network is absent.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityChecker {
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
