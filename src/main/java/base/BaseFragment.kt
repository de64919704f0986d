package base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import extensions.toastSH
import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * Inflates layoutRes() and calls afterCreateView() once the view is set, so getView() and the
 * synthetic views work there. Subscriptions handed to manageSubscription end with the view.
 */
abstract class BaseFragment : Fragment() {

    private var _compoSub: CompositeSubscription = CompositeSubscription()

    private val compoSub: CompositeSubscription
        get() {
            // An unsubscribed CompositeSubscription unsubscribes anything added to it at once.
            if (_compoSub.isUnsubscribed) {
                _compoSub = CompositeSubscription()
            }
            return _compoSub
        }

    @LayoutRes
    abstract fun layoutRes(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(layoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        afterCreateView()
    }

    open fun afterCreateView() {}

    /**
     * The fragment's view; throws outside onViewCreated..onDestroyView.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view now")

    fun manageSubscription(s: Subscription) {
        compoSub.add(s)
    }

    fun removeSubscription(s: Subscription) {
        compoSub.remove(s)
    }

    override fun onDestroyView() {
        // clear() unsubscribes every held subscription but leaves the composite usable.
        compoSub.clear()
        super.onDestroyView()
    }

    /**
     * The progress overlay belongs to the host activity.
     */
    open fun showProgress() {
        (activity as? BaseActivity)?.showProgress()
    }

    open fun hideProgress() {
        (activity as? BaseActivity)?.hideProgress()
    }

    /**
     * A short toast on the host; nothing once the fragment is detached.
     */
    fun toastSH(text: CharSequence) {
        context?.toastSH(text)
    }
}
