/*
 * Shows an alert dialog for a promo code in one call on the companion object. The call inflates
 * the dialog layout and fills its title, link and description from the promotion. It wires the
 * close button to dismiss the dialog and adds one inflated row to the holder layout for each promo
 * value.
 */
package dialogs

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import extensions.onClick
import ru.norrevel.shopper.R
import ru.norrevel.shopper.model.Notification

class DialogShower {
    companion object {

        public fun showPromoCodeDialog(context: Context, promoCode: Notification.Description.Promotion.PromoCode) {
            val dialogContent = View.inflate(context, R.layout.dialog_promo_code, null)
            val tvTitle = dialogContent.findViewById<View>(R.id.tvDialogTitle) as TextView
            val tvLink = dialogContent.findViewById<View>(R.id.tvLink) as TextView
            val btnClose = dialogContent.findViewById<View>(R.id.btn_close) as TextView
            val holder = dialogContent.findViewById<View>(R.id.promoCodesHolder) as LinearLayout
            val tvPromoToS = dialogContent.findViewById<View>(R.id.promoCodeToSTextView) as TextView
            // The dialog is shown before the texts are set, but these views already belong to its
            // content, so later changes still appear.
            val dialog = AlertDialog.Builder(context)
                    .setView(dialogContent)
                    .show()
            tvTitle.text = context.getString(R.string.formatted_promo_title, promoCode.title)
            tvLink.text = promoCode.link
            tvPromoToS.text = promoCode.description
            btnClose.onClick { dialog.dismiss() }
            // A null values list adds no rows; an empty list gives the range 0..-1, which is also
            // empty.
            if (promoCode.values != null) {
                for (i in 0..promoCode.values?.size!! - 1) {
                    // With attachToRoot false, the row takes layout params from holder but is
                    // attached only by the addView call below.
                    val child = LayoutInflater.from(context).inflate(R.layout.item_promo_detail, holder, false)
                    val tvPromo = child.findViewById<View>(R.id.tvPromo) as TextView
                    tvPromo.text = promoCode.values!![i]
                    holder.addView(child)
                }
            }
        }
    }
}
