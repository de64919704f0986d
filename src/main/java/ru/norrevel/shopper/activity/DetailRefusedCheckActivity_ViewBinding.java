/*
 * Finds each of the eleven @BindView fields of DetailRefusedCheckActivity by view id, assigns the
 * view, and nulls the fields on unbind. It must be constructed after setContentView, and each
 * binding can be unbound only once.
 */
package ru.norrevel.shopper.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.norrevel.shopper.R;

public class DetailRefusedCheckActivity_ViewBinding implements Unbinder {
  private DetailRefusedCheckActivity target;

  @UiThread
  public DetailRefusedCheckActivity_ViewBinding(DetailRefusedCheckActivity target) {
    // Searches from the window's decor view, which covers the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DetailRefusedCheckActivity_ViewBinding(DetailRefusedCheckActivity target, View source) {
    this.target = target;

    // Each lookup casts the view to the given class and throws, naming the quoted field, if the id
    // is missing or of the wrong type. rlShop is bound from the id rlShow.
    target.mAllGoods = Utils.findRequiredViewAsType(source, R.id.ll_all_goods, "field 'mAllGoods'", LinearLayout.class);
    target.mTvTotalAmount = Utils.findRequiredViewAsType(source, R.id.tv_total_amount, "field 'mTvTotalAmount'", TextView.class);
    target.mTvWriteToSupport = Utils.findRequiredViewAsType(source, R.id.tv_write_to_support, "field 'mTvWriteToSupport'", TextView.class);
    target.mTvDate = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'mTvDate'", TextView.class);
    target.mTvShop = Utils.findRequiredViewAsType(source, R.id.tv_shop, "field 'mTvShop'", TextView.class);
    target.mVgParent = Utils.findRequiredViewAsType(source, R.id.parent_view, "field 'mVgParent'", ViewGroup.class);
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tvToolbarTitle, "field 'tvToolbarTitle'", TextView.class);
    target.ivRobot = Utils.findRequiredViewAsType(source, R.id.iv_robot, "field 'ivRobot'", ImageView.class);
    target.tvRejectedReason = Utils.findRequiredViewAsType(source, R.id.tv_rejected_reason, "field 'tvRejectedReason'", TextView.class);
    target.rlShop = Utils.findRequiredViewAsType(source, R.id.rlShow, "field 'rlShop'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailRefusedCheckActivity target = this.target;
    // A second unbind call throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the activity's references to its views.
    target.mAllGoods = null;
    target.mTvTotalAmount = null;
    target.mTvWriteToSupport = null;
    target.mTvDate = null;
    target.mTvShop = null;
    target.mVgParent = null;
    target.ivBack = null;
    target.tvToolbarTitle = null;
    target.ivRobot = null;
    target.tvRejectedReason = null;
    target.rlShop = null;
  }
}
