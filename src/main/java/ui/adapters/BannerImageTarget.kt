/*
 * Glide bitmap target that scales a banner image to the image view's width and sets the view's
 * height to keep the aspect ratio. When the view has not been measured yet, the bitmap is kept and
 * scaling waits until a layout pass gives a positive width.
 */
package ui.adapters

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class BannerImageTarget(private val imageView: ImageView) : SimpleTarget<Bitmap>(), View.OnLayoutChangeListener {

    private var bitmap: Bitmap? = null

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val width = right - left
        if (width > 0) {
            imageView.removeOnLayoutChangeListener(this)
            bitmap?.apply { setBitmap(this, width) }
        }
    }

    override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
        if (resource == null) return
        val width = imageView.measuredWidth
        // An unmeasured view has no width to scale to, so the bitmap waits for onLayoutChange,
        // which removes its listener after the first positive width.
        if (width == 0) {
            bitmap = resource
            imageView.addOnLayoutChangeListener(this)
        } else {
            setBitmap(resource, width)
        }
    }

    fun setBitmap(resource: Bitmap, width: Int) {
        val nw = resource.width
        val nh = resource.height
        if (nw > 0) {
            // Integer height at the view's width, e.g. an 800x400 bitmap in a 1080-wide view gives
            // 400*1080/800 = 540.
            val height = nh * width / nw
            if (height > 0) {
                imageView.layoutParams.height = height
                val scaled = Bitmap.createScaledBitmap(resource, width, height, false)
                imageView.setImageBitmap(scaled)
                // Changing layoutParams.height alone does not trigger a layout, so the parent is
                // invalidated and re-laid out after this frame.
                imageView.post {
                    (imageView.parent as View).invalidate()
                    imageView.parent.requestLayout()
                }
            }
        }
    }
}
