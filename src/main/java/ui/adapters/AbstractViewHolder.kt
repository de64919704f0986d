/*
 * Base RecyclerView holder that keeps its item view and resolves string resources through that
 * view's context; subclasses implement bind, whose position may be null.
 */
package ui.adapters

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.View

abstract class AbstractViewHolder<in T>(val holderView: View) : RecyclerView.ViewHolder(holderView) {

    abstract fun bind(position: Int? = null)

    fun getString(@StringRes resId: Int): String = holderView.context.getString(resId)

    fun getString(@StringRes resId: Int, varargs: Any): String = holderView.context.getString(resId, varargs)
}
