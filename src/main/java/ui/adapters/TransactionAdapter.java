/*
 * Feeds a RecyclerView with a profile header at adapter position 0, followed by one row per
 * Notification in mData, and picks each row kind from the entry's type string. getItemViewType
 * maps a position to one of six view types, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it, reading entry position minus one because the header holds slot 0. A
 * null entry in mData stands for the loading row, and an empty list shows a single empty-state row
 * after the header. Clicks go to one ProfileListClickListener set through setProfileListener.
 */
package ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import extensions.FormatterExtKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.model.Notification;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_CHECK = 3;
    private static final int TYPE_EMPTY = 4;
    private static final int TYPE_NOTIFICATION = 5;
    private static final int TYPE_PROGRESS = 6;

    private Context mContext;
    /**
     * Kept by reference and changed in place: showProgress appends null, hideProgress removes one,
     * and addNotification appends entries, so the list passed to the constructor changes with
     * them.
     */
    @NonNull private List<Notification> mData;
    /**
     * mSimpleDateFormat parses incoming timestamps that carry a zone offset; mFullDateFormat
     * renders them with the Russian full month name and the time.
     */
    private SimpleDateFormat mFullDateFormat ;
    private SimpleDateFormat mSimpleDateFormat ;
    /**
     * Holds indexes into mData, not adapter positions, of plain rows whose divider is visible.
     */
    private Set<Integer> mDividersPosition;
    private int mMinCacheOut;
    private double mBalanceAmount;
    private ProfileListClickListener mProfileListener;
    private View.OnClickListener mOnClickListener;
    private String invitationRewardAmount = "";
    /**
     * Stays 0 until the first header bind has posted its measurement.
     */
    private int mHeaderMeasureHeight;

    /**
     * Divider positions are computed here from the list as it is at construction, so the first
     * page should already be in data.
     */
    public TransactionAdapter(Context context, int minCashOut, double balanceAmount, @NonNull List<Notification> data){
        mData = data;
        mContext = context;
        mMinCacheOut = minCashOut;
        mBalanceAmount = balanceAmount;
        mFullDateFormat  = new SimpleDateFormat("dd MMMM yyyy г., HH:mm", new Locale("ru"));
        mSimpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        initClickListener();
        initDividersPosition();
    }

    /**
     * One shared listener serves the header's three clickable views and tells them apart by view
     * id. Clicks made before setProfileListener is called are ignored.
     */
    private void initClickListener(){
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mProfileListener == null) return;

                if(v.getId() == R.id.tvGetMoney){
                    mProfileListener.onGetMoneyClick();
                }
                if(v.getId() == R.id.tvHelp){
                    mProfileListener.onHelpClick();
                }
                if(v.getId() == R.id.ivEdit){
                   mProfileListener.onEditClick();
                }
            }
        };
    }

    public void setProfileListener(ProfileListClickListener profileListClickListener){
        this.mProfileListener = profileListClickListener;
    }

    /**
     * Returns null for a view type without a branch; each value that getItemViewType returns has
     * one.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == TYPE_HEADER){
            return new HeaderViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.layout_profile_top, parent , false));
        }
        if(viewType == TYPE_ITEM){
            return new ItemViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_transaction_default, parent , false));
        }
        if(viewType == TYPE_CHECK){
            return new CheckViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_transactions_check_processed, parent , false));
        }
        if(viewType == TYPE_EMPTY){
            return new EmptyListItemViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_empty_list, parent , false));
        }
        if(viewType == TYPE_NOTIFICATION){
            return new NotificationViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_notification, parent , false));
        }
        if(viewType == TYPE_PROGRESS){
            return new ProgressViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.recycler_view_progress_item, parent , false));
        }



        return null;
    }


    /**
     * Builds the header's invitation text from the amount and the ruble word form chosen for it.
     * It then rebinds only position 0, so the header reads the new text.
     */
    public void setRewardAmount(int amount) {
        String rubles = FormatterExtKt.getRublDeclension(this, amount);
        invitationRewardAmount = mContext.getString(
                R.string.Profile_InviteFriends_RewardedText, amount, rubles);
        notifyItemChanged(0);
    }

    @Override @SuppressWarnings("all")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int rawPosition) {
        int position = rawPosition;
        int viewType = getItemViewType(position);

        if(viewType == TYPE_EMPTY){
            return;
        }
        if(viewType == TYPE_PROGRESS){ //Do nothing
            return;
        }
        if(viewType == TYPE_HEADER){
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // The height is read inside a posted Runnable, so it runs after this bind returns and
            // the view has had a chance to be laid out. Once a height is stored, later binds skip
            // measuring.
            if (mHeaderMeasureHeight != 0) {
                //do nothing as measured before
            } else {
                holder.mVgHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        mHeaderMeasureHeight = holder.mVgHolder.getMeasuredHeight();
                    }
                });
            }
            // The cast drops the fraction, so a balance of 1250.75 is shown as 1250.
            holder.tvMyBalanceAmount.setText(mContext.getString(R.string.formatted_rub, (int)mBalanceAmount));
            holder.tvMinCheckOutSum.setText(mContext.getResources().getString(R.string.profile_cash_minsum, mMinCacheOut));
            holder.tvInvitationReward.setText(invitationRewardAmount);

            // Listeners are attached again on every bind. mOnClickListener itself checks at click
            // time whether a profile listener is set.
            holder.tvGetMoney.setOnClickListener(mOnClickListener);
            holder.tvHelp.setOnClickListener(mOnClickListener);
            holder.ivEdit.setOnClickListener(mOnClickListener);
            return;
        }

        // Every row after the header reads mData at position minus one; adapter position 3, for
        // example, shows mData.get(2).
        final int currentPosition = position - 1;
        final Notification data = mData.get(currentPosition);
        Notification.Description description = data.getDescription();
        if(viewType == TYPE_ITEM){
            ItemViewHolder holder = (ItemViewHolder) viewHolder;

            holder.tvTitle.setText(data.title);
            setDate(data.getCreatedAt(), holder.tvDate);
            int visibility = View.GONE;
            if(mDividersPosition.contains(currentPosition)) visibility = View.VISIBLE;
            holder.divider.setVisibility(visibility);
            if(description != null){
                holder.tvDescription.setText(description.getText());
                // getFormattedRubString returns an empty string for any amount that is not a whole
                // number, so such rows show no amount at all.
                String amountFormatted = getFormattedRubString(description.getMAmount());
                if (amountFormatted.isEmpty()) {
                    holder.tvAmount.setText(amountFormatted);
                }
                else {
                    // Only these two types get a sign; any other type shows no amount.
                    String type = data.getType();
                    // The text is cleared first so that a recycled holder does not keep an earlier
                    // row's amount. For credits_deposited with amount 150, the text becomes a plus
                    // sign followed by the ruble-formatted 150.
                    holder.tvAmount.setText("");
                    if ("credits_withdrawed".equals(type)) {
                        holder.tvAmount.setText("-".concat(amountFormatted));
                    }

                    if ("credits_deposited".equals(type)) {
                        holder.tvAmount.setText("+".concat(amountFormatted));
                    }
                }
            }else{
                holder.tvDescription.setText("");
                holder.tvAmount.setText("");
            }

            String type = data.getType();
            // Only the two rejected-check types show the view button and make the whole row
            // clickable. Other types have the row listener removed, so a recycled row never fires
            // a click meant for an earlier entry.
            if(type != null && (type.equals("check_rejected") || type.equals("check_rejected_no_promotions_found"))){
                holder.btnView.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(mProfileListener != null) mProfileListener.onRejectedCheckClick(data);
                    }
                });
            }else{
                holder.itemView.setOnClickListener(null);
                holder.btnView.setVisibility(View.GONE);
            }

           return;
        }
        if(viewType == TYPE_CHECK){
            CheckViewHolder holder = (CheckViewHolder) viewHolder;
            setDate(data.getCreatedAt(), holder.tvDate);
            holder.tvTitle.setText(data.title);


            // Both containers are emptied on each bind because the holder is recycled; without
            // this, promotion rows from earlier entries would pile up.
            holder.llProductHolder.removeAllViews();
            holder.givenLayout.removeAllViews();
            // The given-from block stays hidden unless a promotion with promo codes adds a view to
            // it below.
            holder.givenLayout.setVisibility(View.GONE);
            if( description != null && description.getPromotions() != null){
                // The total is compared as text, so null or exactly 0 hides both the amount and
                // the added label. Any other string is formatted, and a total that is not a whole
                // number shows only the plus sign.
                if(description.getTotal() != null && !description.getTotal().equals("0")){
                    holder.tvAmount.setText("+".concat(getFormattedRubString(description.getTotal())));
                    holder.tvAmount.setVisibility(View.VISIBLE);
                    holder.tvAdded.setVisibility(View.VISIBLE);
                }else{
                    holder.tvAmount.setVisibility(View.GONE);
                    holder.tvAdded.setVisibility(View.GONE);

                }

                // Each promotion gets a fresh row inflated into llProductHolder and filled through
                // its own PromotionViewHolder.
                for(final Notification.Description.Promotion promotion : description.getPromotions()){
                    View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_transaction_product, holder.llProductHolder, false);
                    PromotionViewHolder promotionViewHolder = new PromotionViewHolder(itemView);

                    promotionViewHolder.tvTitle.setText(promotion.getTitle());
                    promotionViewHolder.tvPerformAmount.setText(mContext.getString(R.string.formatted_value_amount, promotion.getPerform_amount()));
                    // The reward column shows the promo code's short title when the promotion has
                    // one; otherwise it shows the reward cast to int, dropping any fraction.
                    if(promotion.getPromocodes() != null){
                        promotionViewHolder.tvReward.setText(promotion.getPromocodes().getShortTitle());
                    }else{
                        promotionViewHolder.tvReward.setText(mContext.getString(R.string.formatted_rub_unformatted, String.valueOf((int)promotion.getReward())));
                    }

                    holder.llProductHolder.addView(itemView);
                    // A promotion with promo codes also adds a clickable title to the given-from
                    // block, and that title reports the promotion's codes to the listener.
                    if(promotion.getPromocodes() != null){
                        View givenItemView = LayoutInflater.from(mContext).inflate(R.layout.item_given_from, holder.givenLayout, false);
                        TextView tvPromoTitle = ((TextView) givenItemView.findViewById(R.id.tvPromoTitle));
                        tvPromoTitle.setText(promotion.getPromocodes().getShortTitle());
                        tvPromoTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mProfileListener != null) mProfileListener.onPromoCodeClick(promotion.getPromocodes());

                            }
                        });

                        holder.givenLayout.setVisibility(View.VISIBLE);
                        holder.givenLayout.addView(givenItemView);
                    }
                }



            }else{
                holder.tvAmount.setVisibility(View.GONE);
                holder.tvAdded.setVisibility(View.GONE);
            }
            holder.btnViewFillBill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mProfileListener != null) mProfileListener.onCheckClick(data);
                }
            });

            return;
        }

        // Notification rows report only the entry id on click, while check rows pass the whole
        // Notification.
        if (viewType == TYPE_NOTIFICATION){
            NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
            setDate(data.getCreatedAt(), holder.tvDate);
            holder.tvTitle.setText(data.title);
            holder.btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mProfileListener != null) mProfileListener.onNotificationClick(data.id);
                }
            });
        }
    }

    /**
     * Returns 0 until a header has been bound and its posted measurement has run, so 0 means the
     * height is not known yet.
     */
    public int getHeaderMeasureHeight() {
        return mHeaderMeasureHeight;
    }

    /**
     * Parses the amount as a whole number and formats it with the ruble string. Null, empty or
     * decimal input such as 12.5 raises NumberFormatException, which is caught and printed,
     * leaving an empty result.
     */
    private String getFormattedRubString(String amount) {
        String formatted = "";

        try {
            final int I = Integer.valueOf(amount);
            formatted = mContext.getString(R.string.formatted_rub, I);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return formatted;
    }

    /**
     * Reparses the timestamp with mSimpleDateFormat and shows it in the long display form. Text
     * that does not match the parse pattern shows the no-date label instead.
     */
    private void setDate(String fromDate, TextView tvDate){
        try {
            tvDate.setText(mFullDateFormat.format(mSimpleDateFormat.parse(fromDate)));
        } catch (ParseException e) {
            e.printStackTrace();
            tvDate.setText(R.string.label_no_date);
        }
    }


    @Override
    public int getItemCount() {

        // An empty list still gives two rows, the header and the empty-state row. Otherwise there
        // is one row per entry plus the header, so 5 entries give 6 rows.
        return mData.isEmpty() ? 2 : mData.size()+1;
    }

    /**
     * Appends a null entry, which getItemViewType reports as the progress row. Each call appends
     * one more.
     */
    public void showProgress(){
        mData.add(null);
        notifyDataSetChanged();
    }

    public void hideProgress(){
        // remove(null) takes out only the first null, so after two showProgress calls one loading
        // row remains. The whole list is then redrawn.
        if(!mData.isEmpty()) mData.remove(null);
        notifyDataSetChanged();
    }



    /**
     * A null or empty argument does nothing. For a non-empty list, the new entries are announced
     * as inserted after the old last row: with 3 entries, headerCount is 1, position is 3 and
     * insertion starts at adapter position 4. For an empty list, the empty-state row disappears,
     * so the whole set is refreshed instead.
     */
    public void addNotification(List<Notification> notifications){
        if(notifications != null && notifications.size() >0) {
            int headerCount = (getItemCount() - mData.size());
            boolean wasEmpty = mData.isEmpty();
            int position = headerCount + (mData.size() -1);

            mData.addAll(notifications);
            if (wasEmpty) notifyDataSetChanged();
            else notifyItemRangeInserted(position +1, notifications.size());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header even when the list is empty, and in that case position 1 is the
        // empty-state row.
        if(position == 0) return TYPE_HEADER;
        if(mData.isEmpty()) return TYPE_EMPTY;

        // A null entry is the loading row from showProgress, and it must be caught before getType
        // is called on the entry.
        if(mData.get(position -1 ) == null) return TYPE_PROGRESS;

        String type =  mData.get(position -1 ).getType();
        // A null type is shown as a plain item row.
        if(type == null) return TYPE_ITEM;

        // Only the two matched type strings get their own row kinds; any other string falls
        // through to the plain item row.
        switch (type){
            case "check_processed":
                return TYPE_CHECK;
            case "zendesk_ticket_replyed":
                return TYPE_NOTIFICATION;
            default:
                break;
        }

        return TYPE_ITEM;
    }


    /**
     * Marks index i when the entry after it has a non-null type other than check_processed; the
     * last index is never marked. For the types a, check_processed, b, only index 1 is marked.
     */
    private void initDividersPosition(){
        mDividersPosition = new HashSet<>();
        for(int i = 0; i<mData.size(); i++){
            if(i < mData.size() - 1){
                String type = mData.get(i + 1).getType();
                if(type != null && !type.equals("check_processed")){
                    mDividersPosition.add(i);
                }
            }
        }
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvMyBalanceAmount)
        TextView tvMyBalanceAmount;

        @BindView(R.id.tvMinCheckOutSum)
        TextView tvMinCheckOutSum;

        @BindView(R.id.tvGetMoney)
        TextView tvGetMoney;

        @BindView(R.id.tvHelp)
        TextView tvHelp;

        @BindView(R.id.ivEdit)
        ImageView ivEdit;

        @BindView(R.id.rl_blue_holder)
        ViewGroup mVgHolder;

        @BindView(R.id.invitationRewardTextView)
        TextView tvInvitationReward;


        HeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder{


        @BindView(R.id.tvAmount) TextView tvAmount;
        @BindView(R.id.tvTitle) TextView tvTitle;
        @BindView(R.id.tvDate) TextView tvDate;
        @BindView(R.id.tvDescription) TextView tvDescription;
        @BindView(R.id.divider) View divider;
        @BindView(R.id.btnViewFillBill) Button btnView;

        ItemViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * The adapter uses this holder only to fill promotion rows it inflates by hand inside a check
     * row; it is never returned from onCreateViewHolder.
     */
    public static class PromotionViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.tvTitle)  public TextView tvTitle;
        @BindView(R.id.tvPerformAmount)  public TextView tvPerformAmount;
        @BindView(R.id.tvReward)  public TextView tvReward;
        @BindView(R.id.checkFoundIv) public ImageView foundImageView;

        public PromotionViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.tvDate) TextView tvDate;
        @BindView(R.id.tvTitle) TextView tvTitle;
        @BindView(R.id.btnView) Button btnView;

        NotificationViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }


    static class CheckViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvDate )         TextView tvDate;
        @BindView(R.id.tvTitle)         TextView tvTitle;
        @BindView(R.id.tvAdded)         TextView tvAdded;
        @BindView(R.id.tvAmount)        TextView tvAmount;
        @BindView(R.id.btnViewFillBill) TextView btnViewFillBill;
        @BindView(R.id.llProductHolder) LinearLayout llProductHolder;
        @BindView(R.id.given_layout) LinearLayout givenLayout;




        CheckViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class EmptyListItemViewHolder extends RecyclerView.ViewHolder{

        EmptyListItemViewHolder(View view) {
            super(view);
        }
    }

    static class SpaceViewHolder extends RecyclerView.ViewHolder{
        public SpaceViewHolder(View view) {
            super(view);
        }
    }
    /**
     * Receives every click the adapter forwards. Nothing is called while no listener is set.
     */
    public interface ProfileListClickListener{
        void onEditClick();
        void onHelpClick();
        void onGetMoneyClick();
        void onRejectedCheckClick(Notification data);
        void onCheckClick(Notification data);
        void onNotificationClick(String notificationId);
        void onPromoCodeClick(Notification.Description.Promotion.PromoCode promoCode);

    }
}
