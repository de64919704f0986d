/*
 * Shows a web page or a raw HTML string in a WebView screen. The two launchers put the content and
 * a toolbar title into Intent extras. onCreate rejects intents without content, inflates the
 * layout, sets up the toolbar and then loads the content. URLs ending in .pdf go through an
 * embedded document viewer.
 */
package ru.norrevel.shopper.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import base.BaseActivity
import kotlinx.android.synthetic.main.activity_custom_web.*
import ru.norrevel.shopper.R
import ru.norrevel.shopper.utils.getDp

class CustomWebActivity : BaseActivity() {

    companion object {

        /**
         * Extra keys shared by the launchers and the activity; each launcher sets exactly one of
         * the two content keys.
         */
        private const val HTML_TO_OPEN = "html_to_open"
        private const val URL_TO_OPEN = "url_to_open"
        private const val TITLE = "title"

        @JvmStatic
        fun launchWithHtml(context: Context, html: String, title: String? = "") {
            val intent = Intent(context, CustomWebActivity::class.java)
            intent.putExtra(HTML_TO_OPEN, html)
            intent.putExtra(TITLE, title)
            context.startActivity(intent)
        }

        @JvmStatic
        fun launchWithUrl(context: Context, url: String, title: String? = "") {

            val intent = Intent(context, CustomWebActivity::class.java)
            intent.putExtra(URL_TO_OPEN, url)
            intent.putExtra(TITLE, title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so an intent without content fails before any layout is
        // inflated.
        checkExtra()
        manageUIFlags()

        setContentView(R.layout.activity_custom_web)

        initUI()
        loadDataToWebView()
    }

    private fun checkExtra() {
        if (!intent.hasExtra(HTML_TO_OPEN) && !intent.hasExtra(URL_TO_OPEN)) {
            throw IllegalArgumentException("CustomWebActivity must be started with extra")
        }
    }

    private fun initUI() {

        iv_back.setOnClickListener { onBackPressed() }
        rl_parent.setPadding(0, getStatusBarHeight(), 0, 0)
        showToolbarWithDarkIcons(true)

        tv_toolbar_title.text = intent.getStringExtra(TITLE)
        tv_toolbar_title.gravity = Gravity.CENTER_VERTICAL
        tv_toolbar_title.setPadding(getDp(62), 0, 0, 0)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadDataToWebView() {
        web_view.settings.defaultTextEncodingName = "utf-8"
        web_view.settings.javaScriptEnabled = true
        // If both content extras are present, the URL branch is taken and the HTML is ignored.
        if (intent.hasExtra(URL_TO_OPEN)) {
            val urlToOpen = intent.getStringExtra(URL_TO_OPEN)
            // PDF files are shown through the embedded Google Drive viewer
            web_view.loadUrl(if (urlContainsPdf(urlToOpen)) "https://drive.google.com/viewerng/viewer?embedded=true&url=${Uri.encode(urlToOpen)}" else urlToOpen)
        } else {
            // Loaded with a null base URL so the HTML text is used as-is, in UTF-8.
            web_view.loadDataWithBaseURL(null, intent.getStringExtra(HTML_TO_OPEN), "text/html; charset=utf-8", "utf-8", null)
        }
    }

    /**
     * Case-sensitive check of the text after the last dot: "docs/a.pdf" gives true, while "a.PDF"
     * and "a.pdf?v=1" give false because their last tokens are "PDF" and "pdf?v=1".
     */
    private fun urlContainsPdf(url: String): Boolean {
        val tokens = url.split(".")
        if (tokens.isEmpty()) {
            return false
        }
        return tokens[tokens.size - 1] == "pdf"
    }
}
