package chapters.faq.mvp.model

/**
 * One FAQ category from "faqs". Only questions whose place is "mobile" or "common" are shown in
 * the app; description is HTML.
 */
class FaqNew {
    var title: String? = null
    var question: String? = null
    var answer: String? = null
    var questions: List<Question>? = null

    class Question {
        var place: String? = null
        var title: String? = null
        var description: String? = null
    }
}
