/*
 * Paints a filled rounded rectangle behind the children, reaching offset past the left and right
 * padding. Two white circles are drawn over its side edges, vertically centred on a divider child,
 * to cut half-round notches. Every onDraw recomputes this shape from the measured size, the
 * padding and the divider's current position.
 */
package ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import ru.norrevel.shopper.R

class CheckBackgroundRelativeLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {


    private val backgroundPaint = Paint()
    private val circlePaint = Paint()

    private val backgroundPath = Path()
    /**
     * Distance the background reaches outward beyond the horizontal padding on each side.
     */
    private val offset: Float by lazy { resources.getDimension(R.dimen.general_small).toFloat() }
    /**
     * Prefers star_divider and falls back to stars_divider. The view is resolved once, on the
     * first draw.
     */
    private val starsView: View by lazy { if(findViewById<View>(R.id.star_divider) == null) findViewById<View>(R.id.stars_divider) else findViewById<View>(R.id.star_divider) }
    private val leftRectF = RectF()
    private val rightRectF = RectF()

    init {
        // A ViewGroup skips onDraw by default, so without this nothing custom would appear.
        setWillNotDraw(false)
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.isAntiAlias = true
        backgroundPaint.strokeJoin = Paint.Join.ROUND
        backgroundPaint.isDither = true
        backgroundPaint.pathEffect = CornerPathEffect(resources.getDimension(R.dimen.padding8))

        circlePaint.color = Color.WHITE
        circlePaint.style = Paint.Style.FILL
        circlePaint.isAntiAlias = true

        // Only one attribute is requested, so index 0 is android:color from XML, with color_check
        // as the fallback.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.color))
        backgroundPaint.color = a.getColor(0, ContextCompat.getColor(context, R.color.color_check))
        a.recycle()
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        backgroundPath.reset()
        // For example, with width 400, both paddings 32 and offset 8, the background spans x 24 to
        // 376 at full height.
        backgroundPath.moveTo(paddingLeft.toFloat() - offset, 0f)
        backgroundPath.lineTo(measuredWidth.toFloat() - paddingRight + offset, 0f)
        backgroundPath.lineTo(measuredWidth.toFloat() - paddingRight + offset, measuredHeight.toFloat())
        backgroundPath.lineTo(paddingLeft.toFloat() - offset, measuredHeight.toFloat())
        backgroundPath.lineTo(paddingLeft.toFloat() - offset, 0f)
        backgroundPath.close()


        leftRectF.left = 0f
        // The radius is r = paddingLeft - offset, and the centre sits at the divider's vertical
        // middle. The circle spans x 0 to 2r, so its centre lies on the background's left edge:
        // with paddingLeft 32 and offset 8, r is 24, the circle covers 0 to 48 and the edge is at
        // 24.
        leftRectF.top = starsView.top.toFloat() + starsView.measuredHeight / 2f - (paddingLeft - offset)
        leftRectF.right = (paddingLeft - offset) * 2
        leftRectF.bottom = starsView.bottom.toFloat() - starsView.measuredHeight / 2f + (paddingLeft - offset)

        // The right circle also uses paddingLeft, so it is centred on the background's right edge
        // only when paddingRight equals paddingLeft.
        rightRectF.left = measuredWidth - (paddingLeft - offset) * 2
        rightRectF.top = starsView.top.toFloat() + starsView.measuredHeight / 2f - (paddingLeft - offset)
        rightRectF.right = measuredWidth.toFloat()
        rightRectF.bottom = starsView.bottom.toFloat() - starsView.measuredHeight / 2f + (paddingLeft - offset)


        // The background is drawn first so the white circles paint over it.
        canvas?.drawPath(backgroundPath, backgroundPaint)
        canvas?.drawOval(leftRectF, circlePaint)
        canvas?.drawOval(rightRectF, circlePaint)
    }
}
