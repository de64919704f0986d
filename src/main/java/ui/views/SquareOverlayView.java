/*
 * Barcode-scanner viewfinder that paints a cached overlay bitmap over its children. The bitmap is
 * a mostly opaque blue sheet with a rounded, transparent square (200 dp per side) punched out of
 * its centre, plus an uppercase white hint above that square. dispatchDraw builds the bitmap
 * lazily, onLayout drops it so the next draw rebuilds it at the new size, and onDetachedFromWindow
 * recycles it. The IViewFinder styling setters are no-ops, so the scanner library cannot restyle
 * this view.
 */
package ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import me.dm7.barcodescanner.core.IViewFinder;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.utils.FontCache;

public class SquareOverlayView extends View implements IViewFinder {
  /**
   * Half the side of the clear square: 100 dp, converted to pixels once in init.
   */
  private int mHalfSquareWidth;
  /**
   * Stays (0,0,0,0) until the first createWindowFrame call. After that it covers the whole view,
   * not just the clear square.
   */
  private Rect mRect = new Rect();
  /**
   * Built lazily. Null means the overlay must be regenerated before the next draw.
   */
  private Bitmap bitmap;

  public SquareOverlayView(Context context) {
    super(context);

    init();
  }

  public SquareOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public SquareOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Recycling frees the pixel memory right away. Nulling the field makes dispatchDraw rebuild
    // the bitmap if the view is attached again.
    if ((bitmap != null) && (!bitmap.isRecycled())) {
        bitmap.recycle();
        bitmap = null;
    }
  }

  private void init() {
    mHalfSquareWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // The overlay is drawn after the children so it covers them. It is only rebuilt when the field
    // is null, which happens on first draw, after layout, or after detach.
    if (bitmap == null) {
      createWindowFrame();
    }
    canvas.drawBitmap(bitmap, 0, 0, null);
  }

  protected void createWindowFrame() {
      // Bitmap.createBitmap rejects zero width or height, so this relies on the view having been
      // laid out with a non-empty size. ARGB_4444 stores 16 bits per pixel.
      bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
      Canvas osCanvas = new Canvas(bitmap);

      Resources resources = getResources();

      RectF outerRectangle = new RectF(0, 0, this.getWidth(), this.getHeight());

      Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

      borderPaint.setColor(Color.parseColor("#3677c4"));
      // 230 of 255 leaves the blue sheet only slightly see-through.
      borderPaint.setAlpha(230);

      osCanvas.drawRect(outerRectangle, borderPaint);

      float mSquareCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());

      Paint paint = new Paint();
      paint.setColor(Color.TRANSPARENT);

      // With SRC_OUT and a fully transparent source, every pixel the round rect covers ends up
      // with zero alpha. That clears the hole instead of painting over it.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

      int centerX = getWidth() / 2;
      int centerY = getHeight() / 2;
      // Example: in a 400×800 px view at density 1, the square spans from (100,300) to (300,500).
      RectF rect = new RectF(centerX - mHalfSquareWidth, centerY - mHalfSquareWidth, centerX + mHalfSquareWidth, centerY + mHalfSquareWidth);

      osCanvas.drawRoundRect(rect, mSquareCornerRadius, mSquareCornerRadius, paint);

      // The framing rect returned to the scanner is the full measured view.
      mRect.left = 0;
      mRect.right = getMeasuredWidth();
      mRect.bottom = getMeasuredHeight();
      mRect.top = 0;

      // дополнительный текст
      float additionalTextMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());

      String text = getResources().getString(R.string.qr_scanner_help_hint).toUpperCase();
      TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setTypeface(FontCache.getFontFromCache(getContext().getAssets(), "fonts/avenir_next_regular.ttf"));
      textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, resources.getDisplayMetrics()));

      textPaint.setColor(Color.WHITE);

      Rect textBounds = new Rect();
      textPaint.getTextBounds(text, 0, text.length(), textBounds);
      // drawText takes a baseline y. In the 400×800 example, y = 400 − 100 − h/2 − 16, where h is
      // the text height. The offset uses centerX / 2 rather than mHalfSquareWidth, so the hint's
      // distance from the square changes with the view's width and density.
      osCanvas.drawText(text, (centerX - textBounds.width() / 2), centerY - (centerX / 2f) - textBounds.height() / 2 - additionalTextMargin, textPaint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Any size change invalidates the cached overlay. The old bitmap is dropped here without being
    // recycled.
    bitmap = null;
  }

  @Override
  public boolean isInEditMode() {
    return true;
  }

  @Override
  public void setupViewFinder() {
    // Only requests a redraw. The overlay is built from this view's own fixed values, not from the
    // scanner's settings.
    invalidate();
  }

  @Override
  public Rect getFramingRect() {
    return mRect;
  }

  @Override
  public void setLaserEnabled(boolean flag) {

  }

  @Override
  public void setLaserColor(int laserColor) {

  }

  @Override
  public void setMaskColor(int maskColor) {

  }

  @Override
  public void setBorderColor(int borderColor) {

  }

  @Override
  public void setBorderStrokeWidth(int borderStrokeWidth) {

  }

  @Override
  public void setBorderLineLength(int borderLineLength) {

  }

  @Override
  public void setBorderCornerRounded(boolean isBorderCornersRounded) {

  }

  @Override
  public void setBorderCornerRadius(int borderCornersRadius) {

  }

  @Override
  public void setBorderAlpha(float borderAlpha) {

  }

  @Override
  public void setViewFinderOffset(int viewFinderOffset) {

  }

  @Override
  public void setSquareViewFinder(boolean isSquareViewFinder) {

  }
}
