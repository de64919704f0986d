/*
 * Lets the user pick one city from a searchable list and returns it to the caller as an activity
 * result. A caller starts it through launch4Result with the current city name. onCreate asks the
 * presenter for cities, and the presenter replies through onDataReady or onRequestError.
 * onDataReady builds the adapter and only then starts listening to the search field, so filterBy
 * never runs before citiesAdapter is assigned. Tapping a city returns it under CITY_OBJ with
 * RESULT_OK, and the cancel button returns RESULT_CANCELED.
 */
package bratelio

import bratelio.mvp.model.City
import bratelio.mvp.presenters.SearchCityPresenter
import bratelio.mvp.presenters.SearchCityPresenterImpl
import bratelio.mvp.view.SearchableView
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import base.BaseActivity
import com.jakewharton.rxbinding.widget.RxTextView
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_search_city.*
import network.error_handle.handleFailure
import ru.norrevel.shopper.R
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import ui.adapters.CitiesAdapter
import ui.views.DividerItemDecoration

class SearchCityActivity : BaseActivity(), SearchableView<City> {

    /**
     * Assigned only in setupAdapter. filterBy reads it, so any use before onDataReady throws an
     * uninitialized-property error.
     */
    private lateinit var citiesAdapter: CitiesAdapter<City>

    /**
     * Lazy, so the intent extra is read on first use in onCreate rather than at construction, when
     * the intent is not yet attached.
     */
    private val presenter: SearchCityPresenter by lazy { SearchCityPresenterImpl(intent.getStringExtra(EXTRA_CITY_NAME), this) }

    /**
     * City is Serializable, which lets putExtra store it directly for the caller to read back
     * under CITY_OBJ.
     */
    override val onConcreteItemClick: (City) -> Unit = { city ->
        val intent = Intent().putExtra(CITY_OBJ, city)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_search_city)
        setListeners()
        presenter.requestCities()
        setupUi()
    }

    override fun onStart() {
        super.onStart()
        showToolbarWithDarkIcons(true)
    }

    private fun setListeners() {
        btn_cancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun setupUi() {
        rvCities.run {
            layoutManager = LinearLayoutManager(this@SearchCityActivity)
            addItemDecoration(DividerItemDecoration(ContextCompat.getDrawable(this@SearchCityActivity, R.drawable.shape_divider), false, true))
            setHasFixedSize(false)
            // The list stays without an adapter until onDataReady supplies the cities.
            adapter = null
        }
    }

    // Filters the list once the user pauses typing
    private fun textChangesAction() {
        // Emits the field's text only after it has stayed unchanged for 270 ms, so typing "Mos"
        // quickly gives one filter call. debounce emits off the main thread, so observeOn moves
        // the result back before the adapter is touched. An upstream error is replaced by "",
        // which filters with an empty constraint.
        val subscription: Subscription = RxTextView.textChanges(edtSearch)
                .debounce(270L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext { Observable.just("") }.onBackpressureLatest()
                .flatMap { Observable.just(it.toString()) }
                .subscribe({ filterBy(constraint = it) }, { it.printStackTrace() })
        manageSub(subscription)
    }

    override fun onDataReady(list: MutableList<City>) {
        // The search subscription starts only here, after citiesAdapter exists.
        setupAdapter(list = list); textChangesAction()
    }

    private fun setupAdapter(list: MutableList<City>) {
        citiesAdapter = CitiesAdapter(context = this, cities = list, function = onConcreteItemClick)
        rvCities.adapter = citiesAdapter
        citiesAdapter.notifyDataSetChanged()
    }

    override fun filterBy(constraint: String) {
        citiesAdapter.filter.filter(constraint)
    }

    override fun onRequestError(throwable: Throwable?) {
        handleFailure(throwable)
    }

    fun showEmptyView() {
        empty_view.visibility = View.VISIBLE
        rvCities.visibility = View.GONE
    }

    fun hideEmptyView() {
        empty_view.visibility = View.GONE
        rvCities.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Intent keys shared with callers. The private setter keeps them from being changed
         * outside this class.
         */
        var EXTRA_CITY_NAME = "extra.city.id"
            private set
        var CITY_OBJ = "City.field.name"
            private set

        @JvmStatic
        fun launch4Result(fragment: Fragment, requestCode: Int, selectedCityName: String) {
            val intent = Intent(fragment.activity, SearchCityActivity::class.java)
            intent.putExtra(EXTRA_CITY_NAME, selectedCityName)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
