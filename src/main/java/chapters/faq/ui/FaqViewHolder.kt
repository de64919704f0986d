/*
 * Base holder for FAQ rows; each subclass fills its own views from one adapter item.
 */
package chapters.faq.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import chapters.faq.mvp.model.FaqNewAdapterWrapper

abstract class FaqViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
    abstract fun bind(faqQuestion: FaqNewAdapterWrapper)
}
