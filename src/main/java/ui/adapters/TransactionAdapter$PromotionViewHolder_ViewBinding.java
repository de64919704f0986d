/*
 * Binds the four fields of the promotion row holder and nulls them on unbind. The adapter creates
 * that holder by hand for each promotion inside a processed-check row, not as a RecyclerView row.
 */
package ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.norrevel.shopper.R;

public class TransactionAdapter$PromotionViewHolder_ViewBinding implements Unbinder {
  private TransactionAdapter.PromotionViewHolder target;

  @UiThread
  public TransactionAdapter$PromotionViewHolder_ViewBinding(
      TransactionAdapter.PromotionViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvPerformAmount = Utils.findRequiredViewAsType(source, R.id.tvPerformAmount, "field 'tvPerformAmount'", TextView.class);
    target.tvReward = Utils.findRequiredViewAsType(source, R.id.tvReward, "field 'tvReward'", TextView.class);
    // foundImageView comes from the checkFoundIv id. As with the other lookups, a missing or
    // wrongly typed view throws while the promotion row is being built.
    target.foundImageView = Utils.findRequiredViewAsType(source, R.id.checkFoundIv, "field 'foundImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TransactionAdapter.PromotionViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvPerformAmount = null;
    target.tvReward = null;
    target.foundImageView = null;
  }
}
