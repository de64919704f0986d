/*
 * Rounded image view that, after normal measuring, shrinks one measured dimension so the view
 * matches the drawable's aspect ratio within the space it was given. When there is no drawable, or
 * it reports no intrinsic size, the default measurement stays unchanged.
 */
package ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

public class WrapContentRoundedImageView extends RoundedImageView {

  public WrapContentRoundedImageView(Context context) {
    super(context);
  }

  public WrapContentRoundedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WrapContentRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int parentHeight = getMeasuredHeight();
    int parentWidth = getMeasuredWidth();

    int drawableIntrinsicHeight = getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
    int drawableIntrinsicWidth = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
    // Drawables with no intrinsic size, such as plain colours, report −1. Without this check the
    // divisions below would be wrong or would divide by zero.
    if (drawableIntrinsicHeight <= 0 || drawableIntrinsicWidth <= 0) {
      return;
    }

    // Cross-multiplying compares the aspect ratios without floating point. If parentHeight·dw ≤
    // parentWidth·dh, the drawable is relatively taller, so the height is kept and the width
    // shrinks.
    int sourceWidth = parentHeight * drawableIntrinsicWidth;
    int sourceHeight = parentWidth * drawableIntrinsicHeight;

    int targetWidth;
    int targetHeight;

    if (sourceWidth <= sourceHeight) {
      targetWidth = sourceWidth / drawableIntrinsicHeight;
      targetHeight = parentHeight;
    } else {
      // Example: measured size 300×200 with a 100×50 drawable. sourceWidth = 20000 and
      // sourceHeight = 15000, so this branch keeps width 300 and sets height 15000 / 100 = 150.
      targetWidth = parentWidth;
      targetHeight = sourceHeight / drawableIntrinsicWidth;
    }

    setMeasuredDimension(targetWidth, targetHeight);
  }
}
