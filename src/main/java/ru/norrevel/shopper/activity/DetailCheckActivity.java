/*
 * Shows the details of one accepted purchase check, which arrives as a serialized Notification in
 * the launching intent. onCreate reads the notification, binds the views, and then fills three
 * areas: promotion rows with their rewards, goods rows with optional "found" highlighting, and
 * summary fields for bonus, total, shop and purchase time. Every step and the click handler read
 * the same notification field, so it must be read before initUI and fillLayout run. The support
 * button opens item selection when the check has goods, and otherwise a feedback screen keyed by
 * the check id.
 */
package ru.norrevel.shopper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import dialogs.DialogShower;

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

public class DetailCheckActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which callers put the Serializable Notification; getData reads it
     * back with this same key.
     */
    public static final String EXTRA_NOTIFICATION_DATA = "notification.data";

    /**
     * Set once in getData and then read by initUI, fillLayout and onClick, each of which
     * dereferences it, so the launching intent must carry the extra.
     */
    private Notification mNotification;

    @BindView(R.id.ll_actions_container)
    LinearLayout mLlActions;

    @BindView(R.id.tv_bonus_amount)
    TextView mTvBonusAmount;

    @BindView(R.id.tv_total_amount)
    TextView mTvTotalAmount;

    @BindView(R.id.ll_all_goods)
    LinearLayout mAllGoods;

    @BindView(R.id.tv_write_to_support)
    TextView mTvWriteToSupport;

    @BindView(R.id.detail_check_root)
    ViewGroup mParentLayout;

    @BindView(R.id.tvToolbarTitle)
    TextView tvToolbarTitle;

    @BindView(R.id.ivBack)
    ImageView ivBack;

    @BindView(R.id.tvTime)
    TextView mTvDate;

    @BindView(R.id.tv_shop)
    TextView mTvShop;

    @BindView(R.id.shop_container)
    ViewGroup shopContainer;

    @BindView(R.id.bonus_holder)
    ViewGroup bonusHolder;

    @BindView(R.id.given_layout)
    LinearLayout givenLayout;

    @BindView(R.id.tv_label_1)
    TextView tvCheckTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manageUIFlags();
        // The layout is set before ButterKnife.bind because the binding searches the window's view
        // tree. getData runs before initUI and fillLayout because both of them read mNotification.
        setContentView(R.layout.activity_detail_check);
        getData();
        ButterKnife.bind(this);
        initUI();
        setListeners();
        fillLayout();
    }

    private void getData() {
        mNotification = (Notification) getIntent().getSerializableExtra(EXTRA_NOTIFICATION_DATA);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showToolbarWithDarkIcons(true);
    }

    private void initUI() {
        // The top padding equals the status-bar height, so the content starts below the status
        // bar.
        mParentLayout.setPadding(0, getStatusBarHeight(), 0, 0);
        tvToolbarTitle.setText(R.string.label_check);
        // Without a description the title keeps the text the layout defines; with one, the check
        // id is inserted into the label_your_check_has_next_ string.
        if(mNotification.getDescription() != null){
            tvCheckTitle.setText(getString(R.string.label_your_check_has_next_,mNotification.getDescription().getCheckId()));
        }
    }

    private void setListeners() {
        mTvWriteToSupport.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    private void showPromoCodeDialog(Notification.Description.Promotion.PromoCode promoCode){
        DialogShower.Companion.showPromoCodeDialog(this, promoCode);
    }

    private void fillLayout() {
        // With a null description nothing below runs, and every field keeps what the layout
        // defines.
        if (mNotification.getDescription() != null){
            if(mNotification.getDescription().getPromotions() != null){
                final List<Notification.Description.Promotion> promotions = mNotification.getDescription().getPromotions();
                for (final Notification.Description.Promotion item : promotions) {
                    // Inflating with attachToRoot false uses mLlActions only for layout params;
                    // the row is attached explicitly by addView below.
                    View rowRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_transaction_product, mLlActions, false);
                    TransactionAdapter.PromotionViewHolder viewHolder = new TransactionAdapter.PromotionViewHolder(rowRoot);
                    viewHolder.tvTitle.setText(item.getTitle());
                    viewHolder.tvPerformAmount.setText(getString(R.string.formatted_value_amount,item.getPerform_amount()));
                    mLlActions.addView(rowRoot);
                    // A promotion with a promo code shows the code's short title as its reward.
                    // Otherwise the numeric reward is cast to int, which drops the fraction (49.9
                    // becomes 49), and is formatted with a US locale.
                    if(item.getPromocodes() != null){
                        viewHolder.tvReward.setText(item.getPromocodes().getShortTitle());
                    } else {
                        int reward = (int) item.getReward();
                        viewHolder.tvReward.setText(String.format(Locale.US,getString(R.string.formatted_rub_unformatted), String.valueOf(reward)));
                    }

                    // Each promo code also adds a tappable entry to givenLayout, which becomes
                    // visible with its first entry and stays hidden when no promotion has a code.
                    // The listener captures the loop's final item, so each entry opens the dialog
                    // for its own code.
                    if(item.getPromocodes() != null){
                        View givenView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_given_from, givenLayout, false);
                        TextView tvGiven = givenView.findViewById(R.id.tvPromoTitle);
                        tvGiven.setText(item.getPromocodes().getShortTitle());
                        tvGiven.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPromoCodeDialog(item.getPromocodes());
                            }
                        });
                        givenLayout.setVisibility(View.VISIBLE);
                        givenLayout.addView(givenView);
                    }

                }
            }
            if(mNotification.getDescription().getItems() != null){
                final List<Notification.Description.Item> items = mNotification.getDescription().getItems();
                // Adds one row per purchased item to mAllGoods, in list order.
                for (final Notification.Description.Item item : items) {
                    View rowRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_transaction_product, mAllGoods, false);
                    TransactionAdapter.PromotionViewHolder viewHolder = new TransactionAdapter.PromotionViewHolder(rowRoot);
                    // Found items are highlighted when the check contains any
                    if(mNotification.getDescription().containsFounded()){
                        // A found item shows the marker in blue text with the medium typeface. The
                        // other items hide the marker with INVISIBLE, so it still takes up its
                        // space and the rows stay aligned, and they use black text with the
                        // regular typeface.
                        if(item.isFounded()){
                            viewHolder.foundImageView.setVisibility(View.VISIBLE);
                            viewHolder.tvPerformAmount.setTextColor(getResources().getColor(R.color.blue_danube));
                            viewHolder.tvTitle.setTextColor(getResources().getColor(R.color.blue_danube));
                            viewHolder.tvReward.setTextColor(getResources().getColor(R.color.blue_danube));
                            viewHolder.tvTitle.setTypeface(getMediumTypeface());
                            viewHolder.tvReward.setTypeface(getMediumTypeface());
                            viewHolder.tvPerformAmount.setTypeface(getMediumTypeface());
                        }else {
                            viewHolder.foundImageView.setVisibility(View.INVISIBLE);
                            viewHolder.tvPerformAmount.setTextColor(getResources().getColor(R.color.black));
                            viewHolder.tvTitle.setTextColor(getResources().getColor(R.color.black));
                            viewHolder.tvReward.setTextColor(getResources().getColor(R.color.black));
                            viewHolder.tvTitle.setTypeface(getRegularTypeface());
                            viewHolder.tvReward.setTypeface(getRegularTypeface());
                            viewHolder.tvPerformAmount.setTypeface(getRegularTypeface());
                        }
                    }else {
                        // When the check has no found items, the marker is GONE and frees its
                        // space. Typefaces are not set in this branch, so they stay as the
                        // inflated layout defines them.
                        viewHolder.foundImageView.setVisibility(View.GONE);
                        viewHolder.tvPerformAmount.setTextColor(getResources().getColor(R.color.black));
                        viewHolder.tvTitle.setTextColor(getResources().getColor(R.color.black));
                        viewHolder.tvReward.setTextColor(getResources().getColor(R.color.black));
                    }
                    viewHolder.tvTitle.setText(item.getTitle());
                    viewHolder.tvPerformAmount.setText(getString(R.string.formatted_value_amount, item.getQuantity()));
                    // The sum is formatted with Locale.US, so the decimal separator is a dot
                    // whatever the device locale is.
                    viewHolder.tvReward.setText(String.format(Locale.US,getString(R.string.formatted_rub_f), item.getSum()));
                    mAllGoods.addView(rowRoot);
                }
            }

            // A null total or the exact string "0" hides the bonus block. Otherwise the string is
            // parsed as an int and prefixed with "+", so "15" shows as "+" followed by 15
            // formatted with the rub string.
            if(mNotification.getDescription().getTotal() != null && !mNotification.getDescription().getTotal().equals("0")){
                final int bonuses = Integer.parseInt(mNotification.getDescription().getTotal());
                mTvBonusAmount.setText("+".concat(String.format(Locale.US,getString(R.string.formatted_rub_unformatted), String.valueOf(bonuses))));
            }else {
                bonusHolder.setVisibility(View.GONE);
            }

            mTvTotalAmount.setText(String.format(Locale.US,getString(R.string.formatted_rub_f), mNotification.getDescription().getMItemTotal()));

            // The shop row is hidden when the title is null or empty.
            if(mNotification.getDescription().getShopTitle() != null && !mNotification.getDescription().getShopTitle().isEmpty()){
                mTvShop.setText(mNotification.getDescription().getShopTitle());
            }else {
                shopContainer.setVisibility(View.GONE);
            }
            try {
                // Parses the purchase timestamp, which carries a numeric zone offset, and
                // re-formats it as day.month.year hour:minute in the device's default time zone. A
                // null timestamp raises NullPointerException and an unparsable one raises
                // ParseException. Both are only logged, and mTvDate then keeps its layout text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault());
                mTvDate.setText(simpleDateFormat1.format(simpleDateFormat.parse(mNotification.getDescription().getPurchasedAt()).getTime()));
            }catch (ParseException | NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    private float getFloatFromString(String str){
        // Returns the parsed value, or 0 after logging when parsing throws NumberFormatException.
        try {
            return Float.parseFloat(str);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_write_to_support) {
            // When the check lists goods, the whole notification is passed to
            // ItemsSelectionActivity. Otherwise, with a stored profile and a description, the
            // feedback screen opens with the check id as a string. In any other case the tap does
            // nothing.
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
