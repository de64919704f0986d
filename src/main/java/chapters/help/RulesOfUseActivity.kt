/*
 * Screen that lists rules-of-use documents: it sets up the toolbar and recycler, asks the
 * presenter to load, and renders the list the presenter sends back. A tap on an adapter item goes
 * to the presenter, which calls launchRulesDetails to open that document's fileLink in a web
 * screen. Request errors go to the shared network error handler. The adapter starts with an empty
 * list and is attached to the recycler before loading begins.
 */
package chapters.help

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import base.BaseActivity
import extensions.CommonExt
import network.error_handle.NetworkErrorHandle
import network.models.RulesDocsItemModel
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.CustomWebActivity
import ui.adapters.RulesDocsAdapter
import ui.views.DividerItemDecoration

class RulesOfUseActivity : BaseActivity(), RulesDocsView<RulesDocsItemModel> {

    /**
     * Built lazily on first use, in onCreate or on an item tap, with this activity as its view.
     */
    private val presenter: RulesDocsPresenter by lazy { RulesDocsPresenterImpl(this) }
    private val rulesAdapter = RulesDocsAdapter<RulesDocsItemModel>(arrayListOf(), { item -> presenter.onListItemClick(item) } )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rules_of_use)
        initToolbar()
        initRecycler()
        presenter.onViewReady()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<View>(R.id.rulesToolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.RulesActivity)
    }

    override fun updateRulesList(list: List<RulesDocsItemModel>) {
        CommonExt.log("update adapter ! list : " + list)
        rulesAdapter.updateDataList(list)
    }

    override fun launchRulesDetails(model: RulesDocsItemModel) {
        CustomWebActivity.launchWithUrl(this, model.fileLink, model.title)
    }

    override fun onRequestError(throwable: Throwable?) {
        NetworkErrorHandle.handleFailure(this, throwable)
    }

    private fun initRecycler() {
        var dividerDrawable = ContextCompat.getDrawable(this, R.drawable.shape_item_divider_light)

        with (findViewById<View>(R.id.rvRulesList) as RecyclerView) {
            layoutManager = LinearLayoutManager(this@RulesOfUseActivity)
            adapter = rulesAdapter
            // Fixed size tells RecyclerView that item changes won't change its own dimensions, so
            // it can skip relayout of the list view itself.
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(dividerDrawable))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts like the back button, and other menu items fall through to
        // the superclass.
        if (item?.itemId == android.R.id.home) { onBackPressed(); return true }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun launch(context: FragmentActivity) { context.startActivity(Intent(context, RulesOfUseActivity::class.java)) }
    }
}
