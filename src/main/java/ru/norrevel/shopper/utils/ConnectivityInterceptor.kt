/*
 * OkHttp interceptor that checks NetworkUtil.isOnline before passing each request down the chain.
 * When offline it fails fast with NoConnectivityException, an IOException; otherwise it forwards
 * the request unchanged.
 */
package ru.norrevel.shopper.utils

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ConnectivityInterceptor(private val mContext: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!NetworkUtil.isOnline(mContext)) {
            throw NoConnectivityException() // Throwing our custom exception 'NoConnectivityException'
        }
        val builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }
}
