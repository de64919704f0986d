package modules.cashOut

import raltario.IBasePresenter
import raltario.IBaseView

/**
 * Defines the calls between the cash-out screen and its presenter. The presenter sends navigation,
 * progress and error calls to the view, and the view sends lifecycle and click events back.
 */
interface ICashOutContract {

    interface IView : IBaseView<IPresenter> {

        fun startCashOutMobileFragment(commission: Double)

        fun startCashOutVKFragment(commission: Double)

        fun startWhatIsVKFragment()

        fun showNoInternetLayout()

        fun hideNoInternetLayout()

        fun showProgress()

        fun hideProgress()

        /**
         * The view decides by the error body's name whether to log out or to show the no-internet
         * layout.
         */
        fun onError(error: Throwable)
    }

    interface IPresenter : IBasePresenter {

        fun afterViewCreated()

        fun onBtnReconnectClick()

        fun onMobileClick()

        fun onVKClick()

        fun onWhatIsVKClick()
    }
}
