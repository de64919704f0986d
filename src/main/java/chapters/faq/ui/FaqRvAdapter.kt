/*
 * Shows a flat list of FAQ rows of two kinds: category titles and questions with HTML
 * descriptions. The type stored in each wrapper decides both the layout inflated in
 * onCreateViewHolder and the holder class that binds it. addItems replaces the whole backing list
 * and redraws. Each question description is parsed as HTML, and each link span is swapped for a
 * clickable span that opens the link with an ACTION_VIEW intent.
 */
package chapters.faq.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chapters.faq.mvp.model.FaqNewAdapterWrapper
import extensions.CommonExt
import ru.norrevel.shopper.R
import ui.views.AvenirNexRegularTextView
import ui.views.AvenirNextDemiBoldTextView
import ui.views.AvenirNextMediumTextView

class FaqRvAdapter(val context: Context, private val mData: MutableList<FaqNewAdapterWrapper>) : RecyclerView.Adapter<FaqViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
        // 12 is the title item type
        return if (viewType == 12) {
            FaqTitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_faq_title, parent, false))
        } else {
            FaqQuestionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_faq_question, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun getItemViewType(position: Int): Int {
        return mData[position].getType()
    }

    override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
        holder.bind(mData[holder.adapterPosition])
    }

    fun addItems(items: List<FaqNewAdapterWrapper>) {
        // Clearing before addAll makes each call a full replacement. mData is the list object
        // passed to the constructor, so the caller's list changes too.
        if (mData.size > 0)
            mData.clear()

        mData.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Replaces the URL span with a clickable span that opens the link in a browser.
     */
    fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        // The range and flags are read before the URL span is removed, so the clickable span
        // covers the same text with the same behaviour.
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(span.url))
                    view.context.startActivity(intent)
                } catch (e:Exception){
                    CommonExt.logd(this,"exception when trying open link")
                }

            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        // Removing the original URL span leaves the custom span as the only handler for the link
        // text.
        strBuilder.removeSpan(span)


    }


    fun setTextViewHTML(text: TextView?, html: String) {
        val sequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        // This collects every URL span across the whole parsed text.
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        urls.forEach {
            this.makeLinkClickable(strBuilder, it)
        }
        text?.text = strBuilder
        // Without LinkMovementMethod, taps on a TextView are not passed to ClickableSpan.onClick.
        text?.movementMethod = LinkMovementMethod.getInstance()
    }



    inner class FaqTitleViewHolder(itemView: View) : FaqViewHolder(itemView) {

        override fun bind(faqQuestion: FaqNewAdapterWrapper) {

            // Title rows read only the category title; the other wrapper fields are ignored.
            itemView.findViewById<AvenirNextDemiBoldTextView>(R.id.faqTitleTv)!!.text = faqQuestion.faqCategoryTitle
        }

    }

    inner class FaqQuestionViewHolder(itemView: View) : FaqViewHolder(itemView) {

        override fun bind(faqQuestion: FaqNewAdapterWrapper) {

            itemView.findViewById<AvenirNextMediumTextView>(R.id.questionTitleTv)!!.text = faqQuestion.faqQuestion
            // A null description is shown as empty text.
            setTextViewHTML(itemView.findViewById<AvenirNexRegularTextView>(R.id.questionDescriptionTv),faqQuestion.description?:"")

        }


    }
}
