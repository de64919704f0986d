/*
 * Loads an image from an optional URL into this view, scaled to fit centred.
 */
package extensions

import android.widget.ImageView
import instruments.glide.GlideApp

fun ImageView.loadWithGlide(url: String?) {
   GlideApp.with(context)
      .load(url)
      .fitCenter()
      .into(this)
}
