/*
 * Turns the checked items into a numbered request text and sends it through ZendeskUtils. When
 * nothing is checked, it instead shows the view's error banner for 3 seconds. The presenter is
 * itself the Runnable posted to a Handler. A non-null animationHandler marks the banner as shown,
 * so repeated clicks do not restart it. run() hides the banner and clears the handler, and
 * onDestroy removes any pending run.
 */
package modules.itemsSelection

import android.content.Context
import android.os.Handler

import com.zendesk.sdk.model.request.CreateRequest
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback

import raltario.BasePresenter

import ru.norrevel.shopper.R
import ru.norrevel.shopper.model.Notification

import utils.ZendeskUtils

class ItemsSelectionPresenter(private val context: Context,
                              view: IItemsSelectionContract.IView)
    : BasePresenter<IItemsSelectionContract.IView, IItemsSelectionContract.IModel>(view),
        IItemsSelectionContract.IPresenter, Runnable {

    private var animationHandler: Handler? = null

    override fun provideModel(): IItemsSelectionContract.IModel {
        return ItemsSelectionModel()
    }

    override fun onCreate() {
        super.onCreate()
        getView().initUI()
        getView().setListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback keeps run() from calling hideError on a destroyed view.
        animationHandler?.removeCallbacks(this)
    }

    override fun onSendClicked(checkId: Int, list: List<Notification.Description.Item>, description: String) {
        val hasChecked = list.any { it.isChecked }
        if (hasChecked) {
            getView().showProgress()
            // Each checked item adds a numbered line, e.g. two checked items give "1) ..." and "2)
            // ...", followed by a blank line and the user's description.
            var finalText = "Вы не нашли товары в моём чеке:\n"
            var count = 1
            list.filter { it.isChecked }.forEach {
                finalText += "$count) ${context.getString(R.string.formatted_value_amount, it.quantity)} ${it.title} " +
                        "${context.getString(R.string.formatted_rub_f, it.price)}\n"
                count++
            }
            finalText += "\n"
            finalText += description

            ZendeskUtils.sendItemsData(context, checkId, finalText, list, object : ZendeskCallback<CreateRequest>() {
                override fun onSuccess(request: CreateRequest?) {
                    getView().hideProgress()
                    getView().showSuccessDialog()
                }

                // On failure only the progress is hidden; no error is shown to the user.
                override fun onError(errorResponse: ErrorResponse?) {
                    getView().hideProgress()
                }
            })
        } else {
            // A banner already shown and awaiting its timed hide blocks a second show.
            if (animationHandler == null) {
                animationHandler = Handler()
                // the error is hidden again in run() after the delay
                animationHandler!!.postDelayed(this, 3000)
                getView().showError()
            }
        }
    }

    override fun run() {
        getView().hideError()
        // Clearing the handler lets the next empty selection show the banner again.
        animationHandler = null
    }

}
