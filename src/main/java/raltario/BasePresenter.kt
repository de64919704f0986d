/*
 * Base presenter that lazily builds its model via provideModel and starts both the model and its
 * own subscription container in onCreate, which must precede addSubscription and onDestroy.
 */
package raltario

import rx.Subscription
import rx.subscriptions.CompositeSubscription

abstract class BasePresenter<V : IBaseView<out IBasePresenter>, out M : IBaseModel> constructor(@get:JvmName("viewValue") protected val view: V) : IBasePresenter {

    private lateinit var compoSub: CompositeSubscription

    /**
     * JvmName renames the generated getters so they don't clash with the explicit getView and
     * getModel.
     */
    @get:JvmName("modelValue")
    val model: M by lazy { provideModel() }

    /**
     * The getter forms that subclasses write (getView(), getModel()).
     */
    protected fun getView(): V = view

    fun getModel(): M = model

    override fun onCreate() {
        model.onInit()
        compoSub = CompositeSubscription()
    }

    override fun onDestroy() {
        model.onDestroy()
        compoSub.clear()
    }

    protected fun addSubscription(s: Subscription) {
        compoSub.add(s)
    }

    abstract fun provideModel(): M
}
