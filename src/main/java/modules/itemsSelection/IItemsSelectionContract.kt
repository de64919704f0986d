/*
 * Declares the contract for an item-selection screen. The view exposes UI setup, listener,
 * progress, error and success-dialog hooks, and the presenter receives a send action carrying a
 * check id, the selected notification items and a description.
 */
package modules.itemsSelection

import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView
import ru.norrevel.shopper.model.Notification

interface IItemsSelectionContract {

    interface IView : IBaseView<IPresenter> {
        fun initUI()
        fun showError()
        fun showSuccessDialog()
        fun showProgress()
        fun hideProgress()
        fun setListeners()
        fun hideError()
    }

    interface IModel : IBaseModel {
    }

    interface IPresenter : IBasePresenter {
        fun onSendClicked(checkId: Int, list: List<Notification.Description.Item>, description: String)
    }
}
