/*
 * Presenter contract for the FAQ screen, adding a reconnect action to the base presenter.
 */
package chapters.faq.mvp.presenter

import raltario.IBasePresenter

interface FaqPresenter : IBasePresenter {
    fun onReconnectClick()
}
