/*
 * Hosts the FAQ list and implements the view side of the presenter contract. The presenter is
 * created and started in onCreate, before the layout and recycler view exist. Results are
 * delivered through the main-thread scheduler, so updateQuestions and the error layout run only
 * after onCreate has finished setting them up. updateQuestions turns the nested FAQ categories
 * into a flat list of title and question rows and hands it to the adapter.
 */
package chapters.faq.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import base.BaseActivity
import chapters.faq.mvp.model.FaqNew
import chapters.faq.mvp.model.FaqNewAdapterWrapper
import chapters.faq.mvp.presenter.FaqPresenter
import chapters.faq.mvp.presenter.FaqPresenterImpl
import chapters.faq.mvp.view.FaqView
import extensions.ViewExt
import ru.norrevel.shopper.R
import ui.views.AvenirNextMediumTextView
import ui.views.AvenirNextRegularButton

class FaqActivity : BaseActivity(), FaqView {
    private lateinit var presenter:FaqPresenter

    override fun setPresenter(presenter: FaqPresenter) {
       this.presenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the activity twice supplies both the Context and the FaqView the presenter
        // renders into.
        setPresenter(FaqPresenterImpl(this,this))
        presenter.onCreate()
        manageUIFlags()
        setContentView(R.layout.activity_faq)
        initUI()
        initRecyclerView()
    }

    override fun showNoInternetConnectionLayout() {
        ViewExt.show(findViewById<LinearLayout>(R.id.flNoInternet))
    }

    override fun hideNoInternetConnectionLayout() {
        ViewExt.hide(findViewById<LinearLayout>(R.id.flNoInternet))
    }

    private fun initUI(){
        // The top padding equals the status bar height, so content starts below the status bar.
        findViewById<RelativeLayout>(R.id.parentFaq).setPadding(0, getStatusBarHeight(), 0, 0)
        findViewById<ImageView>(R.id.iv_back)!!.setOnClickListener { onBackPressed() }

        findViewById<AvenirNextRegularButton>(R.id.btnReconnect).setOnClickListener {
            presenter.onReconnectClick()
        }
    }

    override fun onStart() {
        super.onStart()
        showToolbarWithDarkIcons(true)
        findViewById<AvenirNextMediumTextView>(R.id.tv_toolbar_title)!!
                .setText(getString(R.string.Text_Help_Item_4))
    }

    override fun updateQuestions(questionsList:List<FaqNew>) {
        val listData = ArrayList<FaqNewAdapterWrapper>()
        // Only questions whose place is "mobile" or "common" are kept. For example, a category
        // with questions placed "web", "common" and "mobile" yields one title row and two question
        // rows. A category with no matching questions, or with null questions, adds nothing, not
        // even its title.
        questionsList.forEach { faq ->

            // 12 is the title item type, 13 the question item type
            if (faq.questions?.find { it.place == "mobile" || it.place == "common" } != null)
                listData.add(FaqNewAdapterWrapper(12,
                        faq.title, faq.question, faq.answer,""))

            faq.questions?.forEach { question ->
                if (question.place == "mobile" || question.place == "common") {
                    listData.add(FaqNewAdapterWrapper(13,
                            "",question.title, "",question.description))
                }
            }
        }
        // The cast depends on initRecyclerView having installed a FaqRvAdapter. addItems replaces
        // the rows, so a reload after reconnecting does not duplicate them.
        val faqRvAdapter = findViewById<RecyclerView>(R.id.faqRecyclerView)!!.adapter as FaqRvAdapter
        faqRvAdapter.addItems(listData)
    }



    private fun initRecyclerView(){
        // The adapter starts empty and is filled only when updateQuestions runs.
        val listData = ArrayList<FaqNewAdapterWrapper>()
        findViewById<RecyclerView>(R.id.faqRecyclerView)!!.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.faqRecyclerView)!!.adapter = FaqRvAdapter(this, listData)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }
}
