/*
 * Loads the cash-out request types from the network once and keeps the commission of each one by
 * title. It then turns the user's clicks into navigation calls on the view, passing the commission
 * that matches each method.
 */
package modules.cashOut

import extensions.CommonExt

import raltario.BaseModel
import raltario.BasePresenter
import raltario.IBaseModel

import network.ShopperNetApiClient

import ru.norrevel.shopper.model.RequestType
import ru.norrevel.shopper.utils.NetworkUtil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CashOutPresenter(view: ICashOutContract.IView) :
        BasePresenter<ICashOutContract.IView, IBaseModel>(view), ICashOutContract.IPresenter {

    /**
     * Set only on success, so after a failure afterViewCreated and the reconnect button can still
     * load again, and a view that is recreated after returning from the back stack does not
     * reload.
     */
    private var isDataLoaded: Boolean = false
    /**
     * A map from mutableMapOf keeps insertion order, so getRequestType finds the first title that
     * was stored.
     */
    private val requestTypesMap = mutableMapOf<String, RequestType>()

    override fun provideModel(): IBaseModel = BaseModel()

    override fun afterViewCreated() {
        if (isDataLoaded) return

        loadData()
    }

    private fun loadData() {
        view.showProgress()
        val httpCall = ShopperNetApiClient.getRequestTypes(CommonExt.safeToken, RequestType.Type.cash)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(view::hideProgress)
                .subscribe({
                    isDataLoaded = true
                    // A repeated title overwrites the earlier entry and keeps its position in the
                    // map.
                    it.request_types.forEach { requestType -> requestTypesMap[requestType.title] = requestType }
                }, {
                    // Network failures show the no-internet layout directly; other errors go to
                    // view.onError, which can log the user out.
                    if (NetworkUtil.isNetworkError(it)) {
                        view.showNoInternetLayout()
                    } else view.onError(it)
                })
        addSubscription(httpCall)
    }

    override fun onBtnReconnectClick() {
        view.hideNoInternetLayout()
        loadData()
    }

    override fun onMobileClick() {
        // Before the data has loaded, or when no title contains the text, the commission passed is
        // 0.0.
        view.startCashOutMobileFragment(getRequestType("авто"))
    }

    override fun onVKClick() {
        view.startCashOutVKFragment(getRequestType("VK Pay"))
    }

    override fun onWhatIsVKClick() {
        view.startWhatIsVKFragment()
    }

    // Commission of the first loaded request type whose title contains the given text, ignoring case
    private fun getRequestType(title: String): Double =
            requestTypesMap.entries.firstOrNull { it.key.toLowerCase().contains(title.toLowerCase()) }?.value?.commission
                    ?: 0.0

}
