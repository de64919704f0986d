/*
 * Callbacks the presenter uses to render FAQ entries, toggle the no-connection layout and show or
 * hide progress.
 */
package chapters.faq.mvp.view

import chapters.faq.mvp.model.FaqNew
import chapters.faq.mvp.presenter.FaqPresenter
import raltario.IBaseView

interface FaqView : IBaseView<FaqPresenter> {
    fun updateQuestions(questionsList:List<FaqNew>)
    fun showNoInternetConnectionLayout()
    fun hideNoInternetConnectionLayout()
    fun showProgress()
    fun hideProgress()
}
