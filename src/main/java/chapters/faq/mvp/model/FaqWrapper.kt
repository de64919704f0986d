package chapters.faq.mvp.model

/**
 * Gson target for the "faqs" response; faqs stays null when the key is absent.
 */
class FaqWrapper {
    var faqs: List<FaqNew>? = null
}
