package chapters.faq.mvp.model

/**
 * One row of the FAQ list: type 12 is a category title, 13 a question with its HTML description.
 */
class FaqNewAdapterWrapper(private val type: Int,
                           val faqCategoryTitle: String?,
                           val faqQuestion: String?,
                           val faqAnswer: String?,
                           val description: String?) {

    fun getType(): Int = type
}
