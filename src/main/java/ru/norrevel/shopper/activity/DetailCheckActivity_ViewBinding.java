/*
 * Finds each @BindView field of DetailCheckActivity by its view id, assigns the view, and nulls
 * the fields again on unbind. ButterKnife.bind(activity) resolves to this class, so it must be
 * constructed after setContentView, and each binding can be unbound only once.
 */
package ru.norrevel.shopper.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.norrevel.shopper.R;

public class DetailCheckActivity_ViewBinding implements Unbinder {
    /**
     * Kept only so unbind can clear its fields; null after unbind marks the binding as cleared.
     */
    private DetailCheckActivity target;

    @UiThread
    public DetailCheckActivity_ViewBinding(DetailCheckActivity target) {
        // Uses the window's decor view as the search root, so any view of the content layout can
        // be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DetailCheckActivity_ViewBinding(DetailCheckActivity target, View source) {
        this.target = target;

        // Each lookup finds the view by id and casts it to the given class. A missing view or a
        // wrong type throws, with the quoted field name in the message, so the layout must contain
        // all fourteen ids.
        target.mLlActions = Utils.findRequiredViewAsType(source, R.id.ll_actions_container, "field 'mLlActions'", LinearLayout.class);
        target.mTvBonusAmount = Utils.findRequiredViewAsType(source, R.id.tv_bonus_amount, "field 'mTvBonusAmount'", TextView.class);
        target.mTvTotalAmount = Utils.findRequiredViewAsType(source, R.id.tv_total_amount, "field 'mTvTotalAmount'", TextView.class);
        target.mAllGoods = Utils.findRequiredViewAsType(source, R.id.ll_all_goods, "field 'mAllGoods'", LinearLayout.class);
        target.mTvWriteToSupport = Utils.findRequiredViewAsType(source, R.id.tv_write_to_support, "field 'mTvWriteToSupport'", TextView.class);
        target.mParentLayout = Utils.findRequiredViewAsType(source, R.id.detail_check_root, "field 'mParentLayout'", ViewGroup.class);
        target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tvToolbarTitle, "field 'tvToolbarTitle'", TextView.class);
        target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
        target.mTvDate = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'mTvDate'", TextView.class);
        target.mTvShop = Utils.findRequiredViewAsType(source, R.id.tv_shop, "field 'mTvShop'", TextView.class);
        target.shopContainer = Utils.findRequiredViewAsType(source, R.id.shop_container, "field 'shopContainer'", ViewGroup.class);
        target.bonusHolder = Utils.findRequiredViewAsType(source, R.id.bonus_holder, "field 'bonusHolder'", ViewGroup.class);
        target.givenLayout = Utils.findRequiredViewAsType(source, R.id.given_layout, "field 'givenLayout'", LinearLayout.class);
        target.tvCheckTitle = Utils.findRequiredViewAsType(source, R.id.tv_label_1, "field 'tvCheckTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DetailCheckActivity target = this.target;
        // A second unbind call throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the activity's references to its views.
        target.mLlActions = null;
        target.mTvBonusAmount = null;
        target.mTvTotalAmount = null;
        target.mAllGoods = null;
        target.mTvWriteToSupport = null;
        target.mParentLayout = null;
        target.tvToolbarTitle = null;
        target.ivBack = null;
        target.mTvDate = null;
        target.mTvShop = null;
        target.shopContainer = null;
        target.bonusHolder = null;
        target.givenLayout = null;
        target.tvCheckTitle = null;
    }
}
