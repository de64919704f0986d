/*
 * Binds the plain transaction row holder's six view fields by id and clears them on unbind.
 * Because unbind nulls its target first, it can run only once per binder.
 */
package ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.norrevel.shopper.R;

public class TransactionAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private TransactionAdapter.ItemViewHolder target;

  @UiThread
  public TransactionAdapter$ItemViewHolder_ViewBinding(TransactionAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tvAmount, "field 'tvAmount'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", TextView.class);
    // divider is taken as a plain View with no class check. Every other field must match its
    // stated widget class, or the lookup throws.
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
    // btnView reads the btnViewFillBill id and must be a Button in this layout, although the check
    // row binds the same id as a TextView.
    target.btnView = Utils.findRequiredViewAsType(source, R.id.btnViewFillBill, "field 'btnView'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TransactionAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAmount = null;
    target.tvTitle = null;
    target.tvDate = null;
    target.tvDescription = null;
    target.divider = null;
    target.btnView = null;
  }
}
