/*
 * Rx error handler for the profile request; it turns any throwable into onGetProfileFailure.
 */
package modules.cashOut.cashOutMobile

import rx.functions.Action1

internal class ProfileErrorAction(
        private val listener: CashOutMobileModel.IOnGetProfileListener
) : Action1<Throwable> {
    override fun call(t: Throwable?) {
        listener.onGetProfileFailure()
    }
}
