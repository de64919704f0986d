/*
 * Holds a model's subscriptions and turns request failures into user-facing messages. onInit must
 * run before addSubscription or onDestroy, since the container is created there. getError routes
 * 401 responses through handleResponseFailure, other HTTP errors through getErrorFromResponse, and
 * anything else straight to the unknown-error string.
 */
package raltario

import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App

import rx.Subscription
import rx.subscriptions.CompositeSubscription

import network.error_handle.ServerErrorResponse

open class BaseModel : IBaseModel {

    /**
     * Accessing this before onInit throws UninitializedPropertyAccessException.
     */
    private lateinit var compoSub: CompositeSubscription

    override fun onInit() {
        compoSub = CompositeSubscription()
    }

    override fun onDestroy() {
        // clear unsubscribes everything but leaves the container usable for later adds.
        compoSub.clear()
    }

    fun addSubscription(s: Subscription) {
        compoSub.add(s)
    }

    override fun getError(ex: Throwable): String =
            if (ex is HttpException) {
                if (ex.code() == 401) {
                    val authResponse = handleResponseFailure(ex.response().errorBody())
                    authResponse?.error?.message ?: App.instance.getString(R.string.err_unknown)
                } else {
                    getErrorFromResponse(ex.response())
                }
            } else {
                App.instance.getString(R.string.err_unknown)
            }

    private fun handleResponseFailure(errorBody: ResponseBody?): ServerErrorResponse? {
        var errMsg: ServerErrorResponse? = null
        try {
            errorBody?.string()?.let {
                // Newlines are stripped and double spaces collapsed before parsing; any failure is
                // printed and null is returned.
                errMsg = Gson().fromJson(it.replace("\n", "").replace("  ", " "), ServerErrorResponse::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return errMsg
    }

    override fun getErrorFromResponse(response: Response<*>): String {
        try {
            response.errorBody()?.bytes()?.let {
                val error = Gson().fromJson(String(it), ServerErrorResponse::class.java).error
                // Only the first cause's message is used; an empty or absent cause list falls back
                // to err_unknown.
                val errorMsg = error?.causes?.getOrNull(0)?.message
                if (errorMsg != null) {
                    return@getErrorFromResponse errorMsg
                }
            }
        } catch (ignored: Exception) {
        }
        return App.instance.getString(R.string.err_unknown)
    }
}
