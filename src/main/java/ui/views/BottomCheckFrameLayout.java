/*
 * Frame layout that fills its own background with a light colour and cuts the bottom edge into a
 * zigzag. onDraw rebuilds one reused Path on each pass: along the top edge, down the right side,
 * then leftward in steps of borderStep, with y alternating between height − borderHeight and
 * height. The canvas is clipped to that path and the path is filled. Extra bottom padding of
 * borderHeight keeps child content above the teeth.
 */
package ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import extensions.ContextExtensions;

import ru.norrevel.shopper.impl.App;

public class BottomCheckFrameLayout extends FrameLayout {
  /**
   * These fields are converted from dp to pixels through the App.instance context when the view is
   * built. The static constants they read are compile-time constants, so their values are already
   * set.
   */
  private final int borderStep = ContextExtensions.dpToPx(App.instance, BORDER_STEP);
  private final int borderHeight = ContextExtensions.dpToPx(App.instance, BORDER_HEIGHT);

  private static final int BORDER_STEP = 8;
  private static final int BORDER_HEIGHT = 8;
  private Paint mCheckPaint;
  private Path mPath;

  public BottomCheckFrameLayout(Context context) {
    super(context);

    init();
  }

  public BottomCheckFrameLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    mPath.reset();
    mPath.moveTo(0, 0);
    mPath.lineTo(width, 0);
    mPath.lineTo(width, height);
    int count = 0;
    // Example: with width 20, step 8 and height 100, the points are (12,92), (4,100), (−4,92). The
    // loop stops once x is below zero, so the last tooth runs past the left edge.
    while (width >= 0) {
      width -= borderStep;
      if (count % 2 == 0) {
        height -= borderHeight;
      } else {
        height += borderHeight;
      }
      mPath.lineTo(width, height);
      count++;
    }
    // This uses whichever y the final tooth reached, either height or height − borderHeight,
    // depending on whether the step count was odd or even.
    mPath.lineTo(0, height);
    mPath.close();
    canvas.clipPath(mPath);
    canvas.drawPath(mPath, mCheckPaint);
  }

  private void init() {
    // A ViewGroup skips onDraw by default. Without this call, the zigzag background would never be
    // drawn.
    setWillNotDraw(false);
    mCheckPaint = new Paint();
    mCheckPaint.setColor(Color.parseColor("#EAF2FA"));
    mCheckPaint.setStyle(Paint.Style.FILL);
    mPath = new Path();
    ContextExtensions.dpToPx(getContext(), borderHeight);
    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + borderHeight);
  }

}
