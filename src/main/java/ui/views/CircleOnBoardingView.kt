/*
 * Draws a filled, shadowed oval inset from the view bounds, with the android:src bitmap drawn on
 * top near the centre. Both the inset and the shadow radius are screenWidth/70, so they scale with
 * the screen rather than with the view. The oval is recomputed on every draw, while the bitmap's
 * translation is set only on the first draw.
 */
package ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager

import ru.norrevel.shopper.R

class CircleOnBoardingView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val backgroundPaint: Paint
    private val oval = RectF()
    private val bitmapMatrix: Matrix
    private var isMatrixInit = false
    private var bitmap: Bitmap
    private var shouldAddCustomPadding = false


    init {
        bitmapMatrix = Matrix()
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.color = ContextCompat.getColor(context, R.color.color_onboarding)
        backgroundPaint.style = Paint.Style.FILL
        // rectPadding is a getter with no backing field, so it can be read here before its
        // declaration. The shadow radius equals the inset, which keeps the shadow inside the view;
        // a 1080-px-wide screen gives about 15.4.
        backgroundPaint.setShadowLayer(rectPadding, .0f, .0f, Color.parseColor("#45454545"))
        // Shadow layers on shapes other than text only render with a software layer on older
        // hardware-accelerated devices.
        setLayerType(View.LAYER_TYPE_SOFTWARE, backgroundPaint)
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src, android.R.attr.focusable))
        // Index 0 is android:src, the first requested attribute.
        val bitmapId = a.getResourceId(0, 0)
        bitmap = BitmapFactory.decodeResource(resources, bitmapId)
        a.recycle()

        val b = context.obtainStyledAttributes(attrs, R.styleable.CircleOnBoardingView)
        // Reads the first attribute of the custom styleable, defaulting to false.
        shouldAddCustomPadding = b.getBoolean(0, false)
        b.recycle()
    }

    private val screenWidth: Int
        get() {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size.x
        }


    override fun onDraw(canvas: Canvas?) {
        initOval()
        initMatrix()
        canvas?.drawOval(oval, backgroundPaint)
        canvas?.drawBitmap(bitmap, bitmapMatrix, null)
    }

    private fun initOval() {
        val rectPadding = rectPadding
        oval.left = rectPadding
        oval.top = rectPadding
        oval.right = measuredWidth - rectPadding
        oval.bottom = measuredHeight - rectPadding
    }

    private val rectPadding: Float
        get() = screenWidth / 70f


    private fun initMatrix() {
        if(!isMatrixInit) {
            // onPadding is width/6, which shifts the bitmap right by half of that. With a view
            // width of 300 and a bitmap width of 120, x is (300 - 100) / 2 = 100 instead of 90.
            val onPadding:Float = if (shouldAddCustomPadding) bitmap.width / 6f else 0f
            bitmapMatrix.postTranslate((measuredWidth - (bitmap.width - onPadding))/2,(measuredHeight -  bitmap.height).toFloat()/2)
            // The flag stops postTranslate from accumulating on each draw. As a result, a later
            // size change does not re-centre the bitmap.
            isMatrixInit = true
        }

    }

}
