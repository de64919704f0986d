/*
 * Shows the details of a rejected purchase check, which arrives as a serialized Notification in
 * the launching intent. onCreate reads the notification, binds the views and sets the toolbar.
 * fillLayout then picks the robot image and rejection text by notification type, and lists goods,
 * total, shop and purchase time. onClick uses the same notification to send a support request
 * either to item selection or to a feedback screen.
 */
package ru.norrevel.shopper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import modules.itemsSelection.ItemsSelectionActivity;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;
import ru.norrevel.shopper.model.Notification;

import ui.adapters.TransactionAdapter;

import utils.ZendeskUtils;

public class DetailRefusedCheckActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key, different from the one on the accepted-check screen, so callers must put
     * the notification under this key.
     */
    public static final String EXTRA_NOTIFICATION_ITEM = "extra.notification.item";

    /**
     * Set in getData, then read by fillLayout, initRobotImage and onClick without null checks.
     */
    private Notification mNotification;

    @BindView(R.id.ll_all_goods)
    LinearLayout mAllGoods;

    @BindView(R.id.tv_total_amount)
    TextView mTvTotalAmount;

    @BindView(R.id.tv_write_to_support)
    TextView mTvWriteToSupport;

    @BindView(R.id.parent_view)
    ViewGroup mVgParent;

    @BindView(R.id.tvToolbarTitle)
    TextView tvToolbarTitle;

    @BindView(R.id.tvTime)
    TextView mTvDate;

    @BindView(R.id.tv_shop)
    TextView mTvShop;

    @BindView(R.id.ivBack)
    ImageView ivBack;

    @BindView(R.id.iv_robot)
    ImageView ivRobot;

    @BindView(R.id.tv_rejected_reason)
    TextView tvRejectedReason;

    @BindView(R.id.rlShow)
    RelativeLayout rlShop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manageUIFlags();
        // setContentView precedes ButterKnife.bind because binding searches the window's views.
        // getData precedes fillLayout because fillLayout reads mNotification.
        setContentView(R.layout.activity_detail_refused_check);
        getData();
        ButterKnife.bind(this);
        initUI();
        setListeners();
        fillLayout();
    }

    private void getData() {
        mNotification = (Notification) getIntent().getSerializableExtra(EXTRA_NOTIFICATION_ITEM);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showToolbarWithDarkIcons(true);
    }

    private void initUI() {
        // Pads the top by the status-bar height so the content starts below the status bar.
        mVgParent.setPadding(0, getStatusBarHeight(), 0, 0);
        tvToolbarTitle.setText(R.string.label_check);
    }

    private void setListeners() {
        mTvWriteToSupport.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    // The robot image is kept only for checks rejected because no promotions were found
    private void initRobotImage(Notification notification){
        // With a null type the method returns at once, so the robot and both texts stay as the
        // layout defines them.
        if(notification.getType() == null) return;
        // For any type other than check_rejected_no_promotions_found, the robot is hidden, the
        // button gets the support label, and the description text becomes the rejection reason
        // when a description exists. The matching type keeps the layout's robot and texts.
        if(!notification.getType().equals("check_rejected_no_promotions_found")){
            ivRobot.setVisibility(View.GONE);
            mTvWriteToSupport.setText(R.string.label_write_to_support);
            if(notification.getDescription() != null){
                tvRejectedReason.setText(notification.getDescription().getText());
            }
        }
    }

    private void fillLayout() {
        initRobotImage(mNotification);
        if(mNotification.getDescription() != null){
            if(mNotification.getDescription().getItems() != null){
                final List<Notification.Description.Item> items = mNotification.getDescription().getItems();
                for (final Notification.Description.Item item : items) {
                    // The row is inflated without attaching it, then appended in list order by
                    // addView.
                    View rowRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_transaction_product, mAllGoods, false);
                    TransactionAdapter.PromotionViewHolder viewHolder = new TransactionAdapter.PromotionViewHolder(rowRoot);
                    viewHolder.tvTitle.setText(item.getTitle());
                    viewHolder.tvPerformAmount.setText(getString(R.string.formatted_value_amount, item.getQuantity()));
                    // getString formats with the device's default locale, so the decimal separator
                    // can differ from the accepted screen, which uses Locale.US.
                    viewHolder.tvReward.setText(getString(R.string.formatted_rub_f, item.getSum()));
                    mAllGoods.addView(rowRoot);
                }
            }

            mTvTotalAmount.setText(getString(R.string.formatted_rub_f,mNotification.getDescription().getMItemTotal()));
            // The shop row is hidden when the title is null or empty.
            if(mNotification.getDescription().getShopTitle() != null && !mNotification.getDescription().getShopTitle().isEmpty()){
                mTvShop.setText(mNotification.getDescription().getShopTitle());
            }else {
                rlShop.setVisibility(View.GONE);
            }
            try {
                // Re-formats the offset timestamp as day.month.year hour:minute in the default
                // time zone. A null timestamp or a parse failure is only logged, and the date
                // keeps its layout text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault());
                mTvDate.setText(simpleDateFormat1.format(simpleDateFormat.parse(mNotification.getDescription().getPurchasedAt()).getTime()));
            }catch (ParseException | NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_write_to_support) {
            // Goods present open item selection with the whole notification. Otherwise a stored
            // profile and a description open feedback keyed by the check id. If neither holds,
            // nothing happens.
            if(mNotification.getDescription() != null && mNotification.getDescription().getItems() != null && !mNotification.getDescription().getItems().isEmpty()) {
                Intent intent = new Intent(this, ItemsSelectionActivity.class);
                intent.putExtra(ItemsSelectionActivity.Companion.getEXTRA_ITEM(), mNotification);
                startActivity(intent);
            } else if (App.instance.getSettingsProvider().getProfile() != null && mNotification.getDescription() != null) {
                ZendeskUtils.startPromotionFeedbackActivity(this, String.valueOf(mNotification.getDescription().getCheckId()));
            }
        }
        // The back arrow behaves like the system back key.
        if(v.getId() == R.id.ivBack){
            onBackPressed();
        }
    }
}
