/*
 * Validates the entered number, starts registration and maps each request outcome to view updates.
 * View and model come from BasePresenter, with the model built by provideModel. The presenter is
 * itself the model's request listener, and each of the three outcome callbacks hides the progress
 * shown before the request.
 */
package modules.authorization.enterPhoneNumber

import android.content.Context
import raltario.BasePresenter
import ru.norrevel.shopper.R

class EnterPhoneNumberPresenter(private val context: Context, view: IEnterPhoneNumberContract.IView):
        BasePresenter<IEnterPhoneNumberContract.IView, IEnterPhoneNumberContract.IModel>(view),
        IEnterPhoneNumberContract.IPresenter, EnterPhoneNumberModel.IOnRequestListener {

    override fun provideModel(): IEnterPhoneNumberContract.IModel {
        return EnterPhoneNumberModel()
    }

    override fun onNextButtonCLick() {
        val phone: String = view.phoneNumber

        //валидация
        if (phone.length==17) {
            view.hideKeyBoard()
            view.showProgress()
            //отправка данных
            model.requestRegistration(phone.replace(" ", "").
                    replace("(", "").
                    replace(")","").
                    replace("-","").
                    replace("+",""),
                    this)
        } else{
            view.showError(R.string.registration_enter_number)
        }
    }

    override fun onPhoneEntered() {
        view.hideError()
    }

    override fun onSignInProblemsClick() {
        view.openFeedbackActivity()
    }

    override fun onSignInCLick() {
        view.openSignInActivity()
    }

    override fun onRequestSuccess() {
        view.hideProgress()
        view.openSmsConfirmFragment()
    }

    override fun onRequestFailure(error: String) {
        view.hideProgress()
        view.showError(error)
    }

    override fun onInternetFailure() {
        view.hideProgress()
        view.showError(R.string.err_unknown_host)
    }
}
