/*
 * Tests the help section reached from Home's Profile tab with a user signed in. The menu's five
 * rows are checked, and so are the screens they start: the FAQ and how it recovers from having no
 * network, the rules documents opened in the web viewer, the QR help pager and its indicator, and
 * the support form's request to the server. The signed-out feedback path and the web viewer's
 * refusal to start without content are covered too. The helpers openHelp and openItem chain
 * AppTest's profileTab, tap and follow, so every step runs the real activities one after another.
 */
package ru.norrevel.shopper.activity

import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import chapters.faq.ui.FaqActivity
import chapters.help.RulesOfUseActivity
import com.zendesk.sdk.support.SupportActivity
import modules.authorization.AuthorizationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.norrevel.shopper.R
import testing.AppTest

class HelpJobsTest : AppTest() {

    /** Home -> Profile (signed in) -> Help: the help menu, its items tapped by position. */
    private fun openHelp(): RecyclerView {
        val home = profileTab()
        // profileTab returns once the catalogue is shown, but the Profile content and its help
        // entry may still be laid out later, so the test waits for the entry to exist before
        // tapping it.
        waitFor("the profile header") { home.findViewById<View>(R.id.tvHelp) != null }
        tap(home.findViewById(R.id.tvHelp))
        // follow builds the HelpActivity that the tap asked for; the menu's laid-out children
        // stand for its rows, in order from the top.
        return follow<HelpActivity>().findViewById(R.id.recycler_view)!!
    }

    /** The help menu's item at [position] tapped: the screen it starts. */
    private fun <T : android.app.Activity> openItem(position: Int): T {
        // The row's tap only records an intent; follow builds the activity that the intent names
        // and casts it to T.
        tap(openHelp().getChildAt(position))
        return follow()
    }

    @Test
    fun helpMenuOpensItsFiveScreens() {
        val menu = openHelp()
        assertEquals(listOf("Написать в поддержку", "Как это работает", "Как сканировать чек", "Частые вопросы", "Правила"),
                (0 until menu.childCount).map { (menu.getChildAt(it) as TextView).text.toString() })
        // nextStarted takes each recorded intent as it reads it, so every tap yields exactly one
        // class name and no activity is built here.
        val opened = (0 until menu.childCount).map { tap(menu.getChildAt(it)); nextStarted().component!!.className }
        assertEquals(listOf(SupportActivity::class.java, HowItWorksActivity::class.java, ScanQrHelpActivity::class.java,
                FaqActivity::class.java, RulesOfUseActivity::class.java).map { it.name }, opened)
    }

    @Test
    fun faqShowsMobileAndCommonQuestionsByCategoryAndReconnects() {
        val menu = openHelp()
        // offline returns a function that puts back the earlier network info; the network goes
        // before the FAQ starts, so its first load fails.
        val online = offline()
        tap(menu.getChildAt(3))
        val faq = follow<FaqActivity>()
        val offline = faq.findViewById<View>(R.id.flNoInternet)!!
        waitFor("the no-internet view") { offline.visibility == View.VISIBLE }

        // A retry while still offline shows the view again; once online, Reconnect loads the FAQ.
        touch(faq.findViewById(R.id.btnReconnect)!!)
        waitFor("the failed retry") { offline.visibility == View.VISIBLE }
        // the failed request takes its spinner away
        waitFor("the spinner gone") { faq.findViewById<View>(R.id.progress_bar_container)!!.visibility == View.GONE }
        online()
        touch(faq.findViewById(R.id.btnReconnect)!!)
        val list = faq.findViewById<RecyclerView>(R.id.faqRecyclerView)!!
        waitFor("the FAQ") { list.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, offline.visibility)
        // Grouped by category; the web-only question and the web-only category are left out.
        assertEquals(listOf(12, 13, 13, 12, 13, 13), (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) })
        assertEquals(listOf("Общие вопросы", "Как получить кешбэк?", "Как отсканировать чек?"), texts(faq, R.id.faqTitleTv, R.id.questionTitleTv).take(3))
        // Scrolling to position 5 and idling lays out the tail of the list, so takeLast(3) reads
        // the last category and its two questions.
        list.scrollToPosition(5)
        idle()
        assertEquals(listOf("Вывод денег", "Куда можно вывести деньги?", "Какая минимальная сумма?"), texts(faq, R.id.faqTitleTv, R.id.questionTitleTv).takeLast(3))

        // views walks the decor view depth first; the first answer whose text contains "VK Pay" is
        // the one with the link.
        val answer = views(faq.window.decorView).filter { it.id == R.id.questionDescriptionTv }
                .map { it as TextView }.first { it.text.contains("VK Pay") }
        (answer.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single().onClick(answer)
        val link = nextStarted()
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://vk.example/vkpay"), link.action to link.data)
    }

    @Test
    fun rulesListTheServersDocumentsAndOpenAPdfInTheViewer() {
        val rules = openItem<RulesOfUseActivity>(4)
        val list = rules.findViewById<RecyclerView>(R.id.rvRulesList)!!
        // Three laid-out rows mean the documents from the server have arrived and are bound.
        waitFor("the documents") { list.childCount == 3 }
        assertEquals(listOf("Пользовательское соглашение", "Правила проведения акций", "Политика конфиденциальности"),
                texts(rules, R.id.tvRulesContent))

        // The viewer takes its title from the document's name and loads the PDF through the
        // embedded Google Drive viewer.
        tap(list.getChildAt(1))
        val web = follow<CustomWebActivity>()
        assertEquals("Правила проведения акций", web.findViewById<TextView>(R.id.tv_toolbar_title)!!.text.toString())
        // The PDF address is percent-encoded as the url parameter: ':' becomes %3A and '/' becomes
        // %2F.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=https%3A%2F%2Fservice.example%2Fdocs%2Frules.pdf",
                shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun qrHelpPagesSwipeAndTheIndicatorFollows() {
        val help = openItem<ScanQrHelpActivity>(2)
        val pager = help.findViewById<ViewPager>(R.id.viewPagerQrHelp)!!
        val dots = help.findViewById<android.view.ViewGroup>(R.id.numberIndicator)!!
        // lit lists the indices of the dots whose drawable was made from page_on; each check
        // expects exactly one.
        fun lit() = (0 until dots.childCount).filter {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.page_on
        }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(listOf(0), lit())
        // Setting the page and idling lets the pager's change callbacks run, which move the lit
        // dot.
        pager.currentItem = 2
        idle()
        assertEquals(listOf(2), lit())
        pager.currentItem = 1
        idle()
        assertEquals(listOf(1), lit())
    }

    @Test
    fun supportSignedInSendsTheMessageWithThePhoneToTheServer() {
        val support = openItem<SupportActivity>(0)
        // The token that signIn stored is read before sending; the request must carry it as jwt.
        val token = settings.token
        // single() asserts that the form has exactly one text field and exactly one button.
        views(support.window.decorView).filterIsInstance<EditText>().single().setText("Не начислили кешбэк")
        tap(views(support.window.decorView).filterIsInstance<Button>().single())
        // The support screen finishes once it has sent the request, so finishing marks the send as
        // done.
        waitFor("the support request") { support.isFinishing }
        val request = server.supportRequests().single()
        assertEquals("Не начислили кешбэк", request["comment"].asString)
        assertEquals("Ticket from New Android", request["subject"].asString)
        // The custom field is compared as JSON text, so its key and the signed-in user's phone
        // must match exactly.
        assertEquals("{\"81355228\":\"79161234567\"}", request["custom_fields"].toString())
        assertEquals(token, request["jwt"].asString)
    }

    @Test
    fun supportSignedOutOpensTheWebFeedbackForm() {
        // No signIn here, so the Profile tab offers the log-in button instead of the profile.
        val home = startHome()
        tapTab(home, 2)
        tap(home.findViewById(R.id.btn_log_in))
        val authorization = follow<AuthorizationActivity>()
        tap(authorization.findViewById(R.id.problemSignIn))
        val web = follow<CustomWebActivity>()
        assertEquals("Обратная связь", web.findViewById<TextView>(R.id.tv_toolbar_title)!!.text.toString())
        assertEquals("https://store.example/feedback", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // The web form path must send nothing to the server's support endpoint.
        assertNull(server.supportRequests().firstOrNull())
    }

    @Test
    fun webViewerRefusesAStartWithoutUrlOrHtml() {
        assertThrows(IllegalArgumentException::class.java) {
            // Started with an intent that carries no extras, the activity throws while being set
            // up.
            Robolectric.buildActivity(CustomWebActivity::class.java, Intent(app, CustomWebActivity::class.java)).setup()
        }
    }
}
