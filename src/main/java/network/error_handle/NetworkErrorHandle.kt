/*
 * Turns network failures into user-facing text and posts it, with the Activity and an optional tap
 * callback, as a SingletonErrorMessageEvent on RxBus. processApiErrorToString sorts a Throwable by
 * type. For HTTP errors, convertToApiError parses the error body with Gson into
 * ServerErrorResponse, and getErrorMessageFromResponse picks the first cause's message, then the
 * error's message, then the err_parse_empty_message resource. getFailureMessage and
 * getMessageFromErr instead match the raw body text against "key;text" entries. The
 * NetworkErrorHandle object exposes some of these as static methods for Java callers.
 */
package network.error_handle

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import instruments.rx_bus.RxBus
import instruments.rx_bus.bus_events.SingletonErrorMessageEvent
import java.io.IOException
import java.net.UnknownHostException
import network.error_handle.exceptions.AddingToCartException
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import ru.norrevel.shopper.R
import ru.norrevel.shopper.utils.NoConnectivityException

/**
 * Scans R.array.networkErrors in order, and the first matching entry's text replaces the prefixed
 * body text. For example, the entry "timeout;Try later" turns a body containing "timeout" into
 * "Try later".
 */
fun Context.getFailureMessage(errorBody: ResponseBody?): String? {
    val errResources: Array<String> = resources.getStringArray(R.array.networkErrors)
    try {
        var errMessage = "Ошибка API: " + errorBody?.string() ?: "null"
        for (temp in errResources) {
            // dropLastWhile removes trailing empty pieces, so an entry like "key;" leaves one
            // piece and the size check skips it.
            val arr: Array<String> = temp.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (arr.size == 2) {
                if (errMessage.contains(arr[0])) {
                    errMessage = arr[1]
                    break
                }
            }
        }
        return errMessage
    } catch (ex: IOException) {
        ex.printStackTrace()

        // Reading the body can throw IOException, and then callers get null instead of any text.
        return null
    }

}

@JvmOverloads
fun Activity.handleFailure(err: Throwable?, tapListener: (() -> Unit)? = null) {
    // A null err falls to the else branch of the when and gives the err_unknown text.
    val message = processApiErrorToString(err, resources)
    err?.printStackTrace()
    RxBus.send(SingletonErrorMessageEvent(this, message, tapListener))
}

@JvmOverloads
fun Activity.showErrDialog(typedNetError: TypedNetError, tapListener: (() -> Unit)? = null) {
    RxBus.send(SingletonErrorMessageEvent(this, typedNetError.message, tapListener))
}

fun Activity.handleFailure(response: GenericResponseError?, tapListener: (() -> Unit)? = null) {
    val emptyLazyMsg = { resources.getString(R.string.err_parse_empty_message) }
    // A cause's message takes priority over the response's own message. A null response gives
    // err_parse_empty_message.
    val cause: ErrorCauseItem? = response?.causes?.firstOrNull()
    val errMessage: String = response?.message ?: emptyLazyMsg()

    //если еще и его извлечь не вышло - тут уже надеятьсся не на что
    val message = cause?.message ?: errMessage
    RxBus.send(SingletonErrorMessageEvent(this, message, tapListener))
}

fun convertToApiError(errorBody: ResponseBody?): ServerErrorResponse? {
    errorBody?.let {
        try {
            // string() consumes the OkHttp body, so the same ResponseBody cannot be read again
            // afterwards. Only malformed JSON is caught here, and an IOException from reading
            // passes to the caller.
            return Gson().fromJson<ServerErrorResponse>(it.string(), ServerErrorResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
            return null
        }
    } ?: return null

}


fun processApiErrorToString(err: Throwable?, resources: Resources): String {
    val emptyLazyMsg = { resources.getString(R.string.err_parse_empty_message) }

    // UnknownHostException and NoConnectivityException share the err_unknown_host message.
    // AddingToCartException passes its own message through.
    return when (err) {
        is HttpException -> getErrorMessageFromResponse(err.response(), emptyLazyMsg)
        is AddingToCartException -> err.message
        is UnknownHostException -> resources.getString(R.string.err_unknown_host)
        is NoConnectivityException -> resources.getString(R.string.err_unknown_host)
        else -> resources.getString(R.string.err_unknown)
    }

}

fun getSerializedErr(err: Throwable?): GenericResponseError? {
    if (err is HttpException) {
        // Null for non-HTTP errors, an unparseable body or a body without an error field.
        return convertToApiError(err.response().errorBody())?.error ?: return null
    } else return null
}

/**
 * emptyLazyMsg is a lambda, so the string resource is read only when no server message is found.
 */
private fun getErrorMessageFromResponse(response: Response<*>, emptyLazyMsg: () -> String): String {
    //сериализуемый эррор
    val serializedError = convertToApiError(response.errorBody())
    if (serializedError != null) {
        val error: GenericResponseError? = serializedError.error
        val cause: ErrorCauseItem? = error?.causes?.firstOrNull()
        val errMessage: String = error?.message ?: emptyLazyMsg()

        //если на сервере еще не сконфигурировали нормальное сообщение
        return cause?.message ?: errMessage
    } else return emptyLazyMsg()
}

/**
 * Same choice of message as the Response overload, but it starts from a body the caller already
 * has.
 */
private fun getErrorMessageFromResponse(errorBody: ResponseBody, emptyLazyMsg: () -> String): String {
    val serializedError = convertToApiError(errorBody)
    if (serializedError != null) {
        val error: GenericResponseError? = serializedError.error
        val cause: ErrorCauseItem? = error?.causes?.firstOrNull()
        val errMessage: String = error?.message ?: emptyLazyMsg()

        //если на сервере еще не сконфигурировали нормальное сообщение
        return cause?.message ?: errMessage
    } else return emptyLazyMsg()
}

@JvmOverloads
fun Activity.handleFailure(errorBody: ResponseBody?, tapListener: (() -> Unit)? = null) {
    val emptyLazyMsg = { resources.getString(R.string.err_parse_empty_message) }
    // A null body skips parsing and goes straight to the empty-message text.
    val message: String = errorBody?.let {
        getErrorMessageFromResponse(it, emptyLazyMsg)
    } ?: emptyLazyMsg()

    RxBus.send(SingletonErrorMessageEvent(this, message, tapListener))
}


/**
 * Unlike getFailureMessage, this takes the entry array as an argument and returns a matched text
 * at once. A read failure gives err_unknown instead of null.
 */
fun getMessageFromErr(networkErrors: Array<String>, errorBody: ResponseBody?, resources: Resources): String {
    try {
        var errMessage = "Ошибка API: " + errorBody?.string() ?: "null"
        for (temp in networkErrors) {
            val arr: Array<String> = temp.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (arr.size == 2) {
                if (errMessage.contains(arr[0])) {
                    return arr[1]
                }
            }
        }

        return errMessage

    } catch (ex: IOException) {
        ex.printStackTrace()
    }

    return resources.getString(R.string.err_unknown)
}

/**
 * The functions above under the name NetworkErrorHandle, as Kotlin callers write them
 * (NetworkErrorHandle.handleFailure(activity, error), NetworkErrorHandle.convertToApiError(body)).
 */
object NetworkErrorHandle {
    /**
     * These wrappers always pass no tap listener, so the error event has no callback.
     */
    @JvmStatic
    fun handleFailure(activity: Activity, err: Throwable?) = activity.handleFailure(err)

    @JvmStatic
    fun handleFailure(activity: Activity, errorBody: ResponseBody?) = activity.handleFailure(errorBody)

    @JvmStatic
    fun convertToApiError(errorBody: ResponseBody?) = network.error_handle.convertToApiError(errorBody)
}
