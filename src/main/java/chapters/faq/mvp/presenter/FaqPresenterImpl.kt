/*
 * Fetches FAQ data from the model on a new background thread and delivers it to the view on the
 * main thread, showing progress while the request runs. onCreate starts the first load. A
 * reconnect click hides the no-connection layout and runs the same load again. A failed load shows
 * the no-connection layout instead.
 */
package chapters.faq.mvp.presenter

import android.content.Context
import chapters.faq.mvp.model.FaqModel
import chapters.faq.mvp.model.FaqModelImpl
import chapters.faq.mvp.view.FaqView
import raltario.BasePresenter
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FaqPresenterImpl(private val context: Context, view: FaqView) : BasePresenter<FaqView, FaqModel>(view), FaqPresenter {

    override fun provideModel(): FaqModel = FaqModelImpl()

    override fun onCreate() {
        super.onCreate()
        loadFaqs()
    }

    private fun loadFaqs() {
        // The real work happens in the doOn hooks. The empty error callback in subscribe keeps
        // RxJava from raising OnErrorNotImplementedException after doOnError has run.
        addSubscription(getModel().getFAQs()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { -> getView().showProgress() }
                .doOnTerminate { -> getView().hideProgress() }
                .doOnNext { faqNewResponseWrapper ->
                    if (faqNewResponseWrapper != null) {
                        // A null wrapper or null faqs list leaves the list untouched, though
                        // doOnTerminate still hides progress.
                        if (faqNewResponseWrapper.faqs != null)
                            getView().updateQuestions(faqNewResponseWrapper.faqs!!)
                    }
                }
                .doOnError { error ->
                    getView().showNoInternetConnectionLayout()
                    error.printStackTrace()
                }
                .subscribe({ _ ->
                }, { _ ->
                }))
    }

    override fun onReconnectClick() {
        getView().hideNoInternetConnectionLayout()
        loadFaqs()
    }


}
