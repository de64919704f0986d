/*
 * Binds the check row holder's view fields to views found by id in its row layout, and clears them
 * again on unbind. ButterKnife.bind in CheckViewHolder's constructor creates this binder. The
 * constructor fills all seven fields, and unbind nulls the same seven; unbind can succeed only
 * once.
 */
package ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.norrevel.shopper.R;

public class TransactionAdapter$CheckViewHolder_ViewBinding implements Unbinder {
  private TransactionAdapter.CheckViewHolder target;

  @UiThread
  public TransactionAdapter$CheckViewHolder_ViewBinding(TransactionAdapter.CheckViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws when source has no view with the id or the view is not of the given
    // class, so the row layout must contain all seven views.
    target.tvAdded = Utils.findRequiredViewAsType(source, R.id.tvAdded, "field 'tvAdded'", TextView.class);
    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tvAmount, "field 'tvAmount'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.llProductHolder = Utils.findRequiredViewAsType(source, R.id.llProductHolder, "field 'llProductHolder'", LinearLayout.class);
    // givenLayout is read from the given_layout id, so the field name alone does not show which id
    // the layout has to keep.
    target.givenLayout = Utils.findRequiredViewAsType(source, R.id.given_layout, "field 'givenLayout'", LinearLayout.class);
    target.btnViewFillBill = Utils.findRequiredViewAsType(source, R.id.btnViewFillBill, "field 'btnViewFillBill'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TransactionAdapter.CheckViewHolder target = this.target;
    // The target is dropped before the fields are cleared, so a repeated unbind reaches this check
    // and fails.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAdded = null;
    target.tvAmount = null;
    target.tvTitle = null;
    target.llProductHolder = null;
    target.givenLayout = null;
    target.btnViewFillBill = null;
    target.tvDate = null;
  }
}
