/*
 * Relative layout whose light fill is zigzagged along both its top and bottom edges, in raw-pixel
 * teeth 22 px wide and 26 px high. onDraw rebuilds a reused Path clockwise: a top zigzag running
 * rightward, the right edge, then a bottom zigzag running leftward. It clips the canvas to that
 * path before filling it. Padding grows by the tooth height on both edges so children stay clear
 * of the teeth.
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

public class CheckRelativeLayout extends RelativeLayout {
  private static final int BORDER_STEP = 45;
  private static final int BORDER_HEIGHT = 26;
  private static final int HALF_BORDER_STEP = BORDER_STEP / 2;
  private Paint mCheckPaint;
  private Path mPath;

  public CheckRelativeLayout(Context context) {
    super(context);

    init();
  }

  public CheckRelativeLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  private void init() {
    setWillNotDraw(false);

    mCheckPaint = new Paint();
    mCheckPaint.setColor(Color.parseColor("#EAF2FA"));
    mCheckPaint.setStyle(Paint.Style.FILL);

    mPath = new Path();

    setPadding(getPaddingLeft(), getPaddingTop() + BORDER_HEIGHT, getPaddingRight(), getPaddingBottom() + BORDER_HEIGHT);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    mPath.reset();
    mPath.moveTo(0, 0);
    int tempLeft = 0, tempTop = 0;
    // Example: with width 100, the top points are (22,26), (44,0), (66,26), (88,0), (110,26). The
    // loop checks tempLeft before each step, so the last point overshoots the right edge.
    for (int i = 0; tempLeft <= width; i++) {
      tempLeft += HALF_BORDER_STEP;
      if (i % 2 == 0) {
        tempTop = 0 + BORDER_HEIGHT;
      } else {
        tempTop = 0;
      }
      mPath.lineTo(tempLeft, tempTop);
    }

    // This pulls the outline back to the right edge at the last tooth's y, which is 26 in the
    // width-100 example.
    mPath.lineTo(width, tempTop);
    mPath.lineTo(width, height);

    int count = 0;
    // The bottom zigzag mirrors the top one, moving leftward and alternating between height − 26
    // and height. It likewise ends past x = 0 before closing at (0, height).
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
