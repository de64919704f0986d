/*
 * Generic list view that receives data, filters by text and reports item clicks.
 */
package bratelio.mvp.view

import base.mvp.NetworkView

interface SearchableView<T> : NetworkView {
    fun onDataReady(list: MutableList<T>)
    fun filterBy(constraint: String)
    val onConcreteItemClick: (T) -> Unit
}
