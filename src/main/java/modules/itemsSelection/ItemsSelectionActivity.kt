/*
 * Shows the items of a Notification passed in the launching intent as a checkable list and sends
 * the user's selection with a free-text note. onCreate creates the presenter, and the presenter's
 * onCreate calls back initUI and then setListeners. That order matters because initUI stores the
 * notification that the send button later reads. The send button passes the adapter's list and the
 * trimmed text to the presenter. The presenter then either shows a thank-you dialog or slides an
 * error banner in and out by changing its translationY.
 */
package modules.itemsSelection

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import base.BaseActivity

import kotlinx.android.synthetic.main.activity_items_selection.*

import ru.norrevel.shopper.R
import ru.norrevel.shopper.model.Notification

import ui.adapters.ItemsSelectionAdapter

class ItemsSelectionActivity : BaseActivity(), IItemsSelectionContract.IView {

    companion object {
        /**
         * Key under which the caller must put a serializable Notification; getItemsFromIntent
         * throws if it is missing.
         */
        var EXTRA_ITEM = "extra_item"
            private set
        /**
         * Duration in milliseconds shared by the showError and hideError slide animations.
         */
        var animationDuration: Long = 450
            private set
        val animationInterpolator = AccelerateDecelerateInterpolator()
    }

    private lateinit var presenter: IItemsSelectionContract.IPresenter
    /**
     * Assigned only in getItemsFromIntent during initUI, so the send click listener relies on
     * initUI having run before any click.
     */
    private lateinit var notification: Notification


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_items_selection)
        manageUIFlags()
        showToolbarWithDarkIcons(true)
        // The presenter must be set before presenter.onCreate, because that call immediately calls
        // back initUI and setListeners.
        setPresenter(ItemsSelectionPresenter(this, this))
        presenter.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's onDestroy cancels a pending delayed hide of the error banner.
        presenter.onDestroy()
    }


    override fun setPresenter(presenter: IItemsSelectionContract.IPresenter) {
        this.presenter = presenter
    }

    override fun initUI() {
        parentContainer.setPadding(0, getStatusBarHeight(), 0, 0)
        // The banner gets extra top padding of twice the status bar height and stays INVISIBLE
        // until showError first runs.
        tvError.setPadding(0, getStatusBarHeight() * 2, 0, getStatusBarHeight())
        tvError.visibility = View.INVISIBLE
        tv_toolbar_title.text = getString(R.string.label_items_select)
        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ItemsSelectionActivity)
            adapter = ItemsSelectionAdapter(this@ItemsSelectionActivity, getItemsFromIntent())
        }
    }

    private fun getItemsFromIntent(): MutableList<Notification.Description.Item> {
        if (intent.hasExtra(EXTRA_ITEM)) {
            notification = intent.getSerializableExtra(EXTRA_ITEM) as Notification
            // A missing description or item list yields an empty, still mutable list rather than
            // null.
            return notification.description?.items?.toMutableList() ?: mutableListOf()
        } else {
            throw IllegalArgumentException("ItemsSelectionActivity must contain extra")
        }
    }

    override fun setListeners() {
        iv_back.setOnClickListener { onBackPressed() }
        btnSend.setOnClickListener {
            // The adapter's listData carries each item's isChecked flag, which the presenter
            // filters on.
            val listData = (recyclerView.adapter as ItemsSelectionAdapter).listData
            val description = editText.text.toString().trim()
            // With no description or no checkId, the click does nothing.
            val checkId = notification.description?.checkId ?: return@setOnClickListener
            presenter.onSendClicked(checkId, listData, description)
        }
    }

    override fun showSuccessDialog() {
        val view = View.inflate(this, R.layout.dialog_thanks_for_feedback, null)
        val dialog: AlertDialog = AlertDialog.Builder(this)
                .setView(view)
                .setOnDismissListener { finish() }
                .create()

        val btnClose = view.findViewById<TextView>(R.id.btn_close)
        btnClose.setOnClickListener { dialog.dismiss() }

        // The dialog is shown only while the activity is not finishing.
        if (!isFinishing) {
            dialog.show()
        }
    }

    override fun hideError() {
        // Slides the banner up by its own height, e.g. a 120 px tall banner goes from 0 to -120
        // px.
        val animator = ValueAnimator.ofFloat(0f, -tvError.height.toFloat())
        animator.addUpdateListener { tvError.translationY = it.animatedValue as Float }
        animator.duration = animationDuration
        animator.interpolator = animationInterpolator
        animator.start()
    }

    override fun showError() {
        // Reverse of hideError: from -height back to 0, making the banner visible as it slides
        // down.
        val animator = ValueAnimator.ofFloat(-tvError.height.toFloat(), 0f)
        animator.addUpdateListener { tvError.translationY = it.animatedValue as Float }
        animator.duration = animationDuration
        animator.interpolator = animationInterpolator
        animator.duration = animationDuration
        animator.start()
        tvError.visibility = View.VISIBLE
    }

}
