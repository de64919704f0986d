/*
 * Binds the notification row holder's date, title and button fields by id and nulls them on
 * unbind. A second unbind throws because the target is cleared first.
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

public class TransactionAdapter$NotificationViewHolder_ViewBinding implements Unbinder {
  private TransactionAdapter.NotificationViewHolder target;

  @UiThread
  public TransactionAdapter$NotificationViewHolder_ViewBinding(
      TransactionAdapter.NotificationViewHolder target, View source) {
    this.target = target;

    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    // The adapter attaches its notification click handler to btnView, so this view must exist in
    // the row layout as a Button, or building the holder fails.
    target.btnView = Utils.findRequiredViewAsType(source, R.id.btnView, "field 'btnView'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TransactionAdapter.NotificationViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDate = null;
    target.tvTitle = null;
    target.btnView = null;
  }
}
