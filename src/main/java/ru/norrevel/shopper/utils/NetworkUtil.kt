package ru.norrevel.shopper.utils

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException

object NetworkUtil {

    /**
     * A failure to reach the server: no connectivity (NoConnectivityException from
     * ConnectivityInterceptor), an unresolved host, a timeout or a dropped connection. All of them
     * are IOExceptions; an HTTP error answer (HttpException) is not.
     */
    fun isNetworkError(throwable: Throwable?): Boolean = throwable is IOException

    /**
     * No active network means offline. A connection still being set up counts as online.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }
}
