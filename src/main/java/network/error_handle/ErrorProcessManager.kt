/*
 * Turns failures into results for the user in two ways. init subscribes to the RxBus error-message
 * event and shows each event as a dialog on the main thread, replacing any earlier one.
 * getTypedNetError turns a throwable into a TypedNetError by parsing an HTTP error body and
 * reading its first cause.
 */
package network.error_handle

import android.support.v7.app.AlertDialog

import extensions.showSimpleDialog

import instruments.rx_bus.RxBus
import instruments.rx_bus.bus_events.SingletonErrorMessageEvent

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers

object ErrorProcessManager {
    /**
     * The dialog now on screen; the next event dismisses it before replacing it, so only one error
     * dialog is kept.
     */
    private var showedDialog: AlertDialog? = null

    fun init(): ErrorProcessManager {
        RxBus.observeEvent(SingletonErrorMessageEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        // A failing dismiss is only logged, so the new dialog is still shown.
                        showedDialog?.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    showedDialog = null
                    // Stays null if showing fails, so the next event has nothing to dismiss.
                    showedDialog = try {
                        it.context.showSimpleDialog(it.mess, it.listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }, { it.printStackTrace() })
        return this
    }

    fun getTypedNetError(throwable: Throwable?, lazyMess: () -> String): TypedNetError {
        // The fallback keeps the throwable's own message and calls lazyMess only when that message
        // is null.
        fun errorFallback() = TypedNetError(message = throwable?.message
                ?: lazyMess(), type = ErrorTypeEnum.UNKNOWN)
        if (throwable is HttpException) {
            val errorResponse: ServerErrorResponse? = NetworkErrorHandle
                    .convertToApiError(throwable.response().errorBody())
            // Only the first cause is read; a missing body, error or causes list, or an empty one,
            // leads to the UNKNOWN fallback.
            if (errorResponse != null &&
                    errorResponse.error != null &&
                    errorResponse.error?.causes != null &&
                    errorResponse.error?.causes.isNullOrEmpty().not()) {
                val errorItem: ErrorCauseItem? = errorResponse.error?.causes?.firstOrNull()
                if (errorItem != null) {
                    val errorType: ErrorTypeEnum? = ErrorTypeEnum.fromError(errorItem)
                    // A cause that fromError can't match still keeps its message but is typed
                    // UNKNOWN.
                    val errorMess: String = errorItem.message ?: throwable.message()
                    return TypedNetError(message = errorMess,
                            type = errorType ?: ErrorTypeEnum.UNKNOWN)
                } else {
                    return errorFallback()
                }
            } else {
                return errorFallback()
            }
        } else {
            return errorFallback()
        }
    }
}
