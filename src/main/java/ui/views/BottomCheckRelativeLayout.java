/*
 * Relative layout with a light fill and a zigzag bottom edge. It works like the frame-layout
 * variant, but the sizes are raw pixel constants with no dp conversion. onDraw traces the top and
 * right edges, then steps left by HALF_BORDER_STEP, alternating y between height − 26 and height.
 * It clips to that path and fills it.
 */
package ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BottomCheckRelativeLayout extends RelativeLayout {
  private static final int BORDER_STEP = 45;
  private static final int BORDER_HEIGHT = 26;
  /**
   * Integer division, so the value is 22 rather than 22.5.
   */
  private static final int HALF_BORDER_STEP = BORDER_STEP / 2;
  private Paint mCheckPaint;
  private Path mPath;

  public BottomCheckRelativeLayout(Context context) {
    super(context);

    init();
  }

  public BottomCheckRelativeLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  private void init() {
    setWillNotDraw(false);

    mCheckPaint = new Paint();
    mCheckPaint.setColor(Color.parseColor("#EAF2FA"));
    mCheckPaint.setStyle(Paint.Style.FILL);

    mPath = new Path();
    // Padding grows by BORDER_HEIGHT at both the top and the bottom, even though only the bottom
    // edge is toothed.
    setPadding(getPaddingLeft(), getPaddingTop() + BORDER_HEIGHT, getPaddingRight(), getPaddingBottom() + BORDER_HEIGHT);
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
    // Example: with width 100 and height h, the points are x = 78, 56, 34, 12, −10, with y = h−26,
    // h, h−26, h, h−26. The final lineTo then closes at (0, h−26).
    while (width >= 0) {
      width -= HALF_BORDER_STEP;

      if (count % 2 == 0) {
        height -= BORDER_HEIGHT;
      } else {
        height += BORDER_HEIGHT;
      }

      mPath.lineTo(width, height);
      count++;
    }
    mPath.lineTo(0, height);
    mPath.close();

    canvas.clipPath(mPath);
    canvas.drawPath(mPath, mCheckPaint);
  }
}
