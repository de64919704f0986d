/*
 * Binds the profile header holder's seven view fields to views found by id, and nulls them on
 * unbind. ButterKnife.bind in HeaderViewHolder's constructor creates this binder. The adapter then
 * reads these fields to show the balance, the minimum cash-out sum and the reward text, and to
 * attach its shared click listener.
 */
package ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.norrevel.shopper.R;

public class TransactionAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private TransactionAdapter.HeaderViewHolder target;

  @UiThread
  public TransactionAdapter$HeaderViewHolder_ViewBinding(TransactionAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    // Every lookup throws when the id is absent from source or the view has another class, so a
    // header layout missing any of these views fails as soon as the header holder is built.
    target.tvMyBalanceAmount = Utils.findRequiredViewAsType(source, R.id.tvMyBalanceAmount, "field 'tvMyBalanceAmount'", TextView.class);
    target.tvMinCheckOutSum = Utils.findRequiredViewAsType(source, R.id.tvMinCheckOutSum, "field 'tvMinCheckOutSum'", TextView.class);
    target.tvGetMoney = Utils.findRequiredViewAsType(source, R.id.tvGetMoney, "field 'tvGetMoney'", TextView.class);
    target.tvHelp = Utils.findRequiredViewAsType(source, R.id.tvHelp, "field 'tvHelp'", TextView.class);
    target.ivEdit = Utils.findRequiredViewAsType(source, R.id.ivEdit, "field 'ivEdit'", ImageView.class);
    // mVgHolder comes from rl_blue_holder and tvInvitationReward comes from
    // invitationRewardTextView. Renaming either a field or an id means keeping the matching
    // @BindView annotation in step.
    target.mVgHolder = Utils.findRequiredViewAsType(source, R.id.rl_blue_holder, "field 'mVgHolder'", ViewGroup.class);
    target.tvInvitationReward = Utils.findRequiredViewAsType(source, R.id.invitationRewardTextView, "field 'tvInvitationReward'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TransactionAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMyBalanceAmount = null;
    target.tvMinCheckOutSum = null;
    target.tvGetMoney = null;
    target.tvHelp = null;
    target.ivEdit = null;
    target.mVgHolder = null;
    target.tvInvitationReward = null;
  }
}
