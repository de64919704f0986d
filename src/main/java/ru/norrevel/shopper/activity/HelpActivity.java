/*
 * Shows the help screen: a vertical list with one title per TutorialsListEnum constant, in
 * declaration order, and opens the matching screen when a row is tapped. onCreate builds the
 * screen once. It binds the fields through ButterKnife, then sets up the back arrow, the list and
 * the top padding. onStart sets the toolbar each time the screen becomes visible, and HelpAdapter
 * reports taps back through onItemClick.
 */
package ru.norrevel.shopper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import chapters.faq.ui.FaqActivity;
import chapters.help.RulesOfUseActivity;

import java.util.ArrayList;
import java.util.List;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.activity.tutorials.TutorialsListEnum;

import ui.adapters.HelpAdapter;
import ui.views.DividerItemDecoration;

import utils.ZendeskUtils;

public class HelpActivity extends BaseActivity implements HelpAdapter.IOnItemClickListener {

    /**
     * Starts the screen from any Context; no extras are passed, so the screen needs no input.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @BindView(R.id.tv_toolbar_title)
    TextView tvToolbarTitle;

    @BindView(R.id.iv_back)
    ImageView ivBack;

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(android.support.constraint.R.id.parent)
    ViewGroup mVgParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class already finished the activity during its own onCreate, stop here so
        // that no layout is inflated or bound.
        if (getFinishedOnCreate()) {
            return;
        }
        manageUIFlags();
        setContentView(R.layout.activity_help);
        // Binding must come after setContentView, because the fields are looked up in the inflated
        // layout and every later step uses them.
        ButterKnife.bind(this);
        setListeners();
        initRecyclerView();
        initPadding();
    }

    @Override
    protected void onStart() {
        super.onStart();

        showToolbarWithDarkIcons(true);

        tvToolbarTitle.setText(R.string.nav_help);
    }

    /**
     * Moves the content down by the status bar height so it is not drawn under the status bar.
     */
    private void initPadding() {
        mVgParent.setPadding(0, getStatusBarHeight(), 0, 0);
    }

    private void setListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_divider), false, true));

        // The adapter gets this activity as its click listener, so taps arrive in onItemClick.
        mRecyclerView.setAdapter(new HelpAdapter(getTitles(), this));
    }

    /**
     * Builds one localized title per enum constant from its string resource, in values() order, so
     * list row i shows the title of the i-th constant.
     */
    private List<String> getTitles() {
        TutorialsListEnum[] chartsListEnums = TutorialsListEnum.values();
        List<String> titlesList = new ArrayList<>(chartsListEnums.length);

        for (TutorialsListEnum chartsListEnum : chartsListEnums) {
            titlesList.add(getString(chartsListEnum.getResId()));
        }

        return titlesList;
    }

    /**
     * Each branch compares the row position with a constant's getPosition(). A row opens the
     * intended screen only when that value equals the constant's place in values(), because titles
     * were listed in that order. Each handled branch returns, and a position that matches none of
     * them does nothing.
     */
    @Override
    public void onItemClick(int position) {
        if (position == TutorialsListEnum.WRITE_SUPPORT.getPosition()) {
            ZendeskUtils.startFeedbackActivity(this);
            return;
        }

        if (position == TutorialsListEnum.HOW_IT_WORKS.getPosition()) {
            Intent intent = new Intent(getApplicationContext(), HowItWorksActivity.class);
            startActivity(intent);

            return;
        }

        if (position == TutorialsListEnum.QR_SCANNING.getPosition()) {
            Intent intent = new Intent(getApplicationContext(), ScanQrHelpActivity.class);
            startActivity(intent);

            return;
        }

        if (position == TutorialsListEnum.FAQ.getPosition()) {
            Intent intent = new Intent(this, FaqActivity.class);
            startActivity(intent);

            return;
        }

        if (position == TutorialsListEnum.RULES.getPosition()) {
            RulesOfUseActivity.launch(this);
        }
    }
}
