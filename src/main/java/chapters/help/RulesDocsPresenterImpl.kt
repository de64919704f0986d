/*
 * Loads rules for the view once it is ready, delivers results and errors on the Android main
 * thread, and passes list taps on to the view.
 */
package chapters.help

import network.models.RulesDocsItemModel
import rx.android.schedulers.AndroidSchedulers

class RulesDocsPresenterImpl(val view: RulesDocsView<RulesDocsItemModel>) : RulesDocsPresenter {

    val interactor : RulesDocsInteractor by lazy { RulesDocsInteractorImpl() }

    override fun onViewReady() {
        fetchFromServer()
    }

    private fun fetchFromServer() {
        // The view receives the subscription to manage, and doOnTerminate hides the progress
        // indicator after either success or error.
        view.manageSubscription(
                interactor.loadRules().observeOn(AndroidSchedulers.mainThread())

                        .doOnSubscribe { view.showProgress() }
                        .doOnTerminate { view.hideProgress() }
                        .subscribe(
                                { value -> view.updateRulesList(value) },
                                { throwable -> view.onRequestError(throwable) })
        )
    }
    
    override fun onListItemClick(item: RulesDocsItemModel) {
        view.launchRulesDetails(item)
    }
}
