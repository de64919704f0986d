/*
 * Lets list rows be dragged sideways to reveal a gradient remove area, and turns a tap inside that
 * area into a remove callback carrying the row's adapter position. onChildDraw limits the drag to
 * the remove label's width plus margins, draws the shifted row through the base class, and then
 * paints the area on the side the row was dragged toward. The painted rectangle is stored in
 * removingRect, which the tap detector on the RecyclerView reads to decide whether a tap hits it.
 */
package ru.norrevel.shopper.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextPaint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import ru.norrevel.shopper.R
import ru.norrevel.shopper.utils.FontCache

class SwipeController(private val context: Context, private var removeListener: IOnRemoveListener?) : ItemTouchHelper.Callback() {

    companion object {
        private var textMargin = 50F
        /**
         * This value lives in the companion, so every instance shares it and each new controller's
         * init overwrites it.
         */
        private var swipeOffset: Int = 0
    }

    private val backgroundPaint: Paint = Paint()
    private val textPaint: TextPaint = TextPaint()
    private var removingRect = Rect()

    init {
        textPaint.color = Color.WHITE
        textPaint.isAntiAlias = true
        textPaint.textSize = 50F
        textPaint.typeface = FontCache.getFontFromCache(context.assets, "fonts/avenir_next_regular.ttf")
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.isAntiAlias = true
        val rectWidth = textPaint.measureText(context.getString(R.string.action_remove))
        // For example, a 100 px label gives swipeOffset = 100 + 2 * 50 = 200 px, which is the
        // farthest the row is drawn from its resting place.
        swipeOffset = (rectWidth + (textMargin * 2)).toInt()
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // The drag flags are ACTION_STATE_IDLE, which is 0, so reordering is off and only left and
        // right swipes are enabled.
        return makeMovementFlags(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

        // Limit the swipe to the width of the remove area
        if (Math.abs(dX) > swipeOffset) {
            // With swipeOffset at 200, a drag of dX = -350 is drawn at -200 and a drag of 350 is
            // drawn at 200; the sign keeps the direction.
            val offset = if (dX > 0) {
                swipeOffset * 1f
            } else {
                swipeOffset * -1f
            }
            super.onChildDraw(c, recyclerView, viewHolder, offset, dY, actionState, isCurrentlyActive)
            val itemView = viewHolder.itemView
            drawBackground(c, itemView, offset)
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            val itemView = viewHolder.itemView
            drawBackground(c, itemView, dX)
        }

        // This runs on every draw frame with the current position, and each call replaces the
        // RecyclerView's previous touch listener.
        setTouchListener(recyclerView, viewHolder.adapterPosition)
    }

    private fun drawBackground(canvas: Canvas, itemView: View, dX: Float) {

        backgroundPaint.shader = LinearGradient(0F, itemView.top.toFloat(), 0F, itemView.bottom.toFloat(), Color.parseColor("#ff7055"), Color.parseColor("#ef5252"), Shader.TileMode.MIRROR)

        // On a right drag the area runs from the left edge to dX, with the text at textMargin. On
        // a left drag it runs from measuredWidth + dX to the right edge, with the text ending
        // textMargin before that edge.
        if (dX > 0) {
            removingRect.left = 0
            removingRect.top = itemView.top
            removingRect.right = dX.toInt()
            removingRect.bottom = itemView.bottom
            canvas.drawRect(removingRect, backgroundPaint)
            // Adding a quarter of the text size to the rectangle's centre lowers the baseline, so
            // the text sits roughly centred vertically.
            canvas.drawText(context.getString(R.string.action_remove), textMargin, removingRect.centerY() + (textPaint.textSize / 4), textPaint)
        } else {
            removingRect.left = (itemView.measuredWidth + dX.toInt())
            removingRect.top = itemView.top
            removingRect.right = itemView.measuredWidth
            removingRect.bottom = itemView.bottom
            canvas.drawRect(removingRect, backgroundPaint)
            val rectWidth = textPaint.measureText(context.getString(R.string.action_remove))
            canvas.drawText(context.getString(R.string.action_remove), itemView.measuredWidth - textMargin - rectWidth, removingRect.centerY() + (textPaint.textSize / 4), textPaint)
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener(recyclerView: RecyclerView?, position: Int) {
        val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                if (removingRect.contains(e!!.x.toInt(), e.y.toInt())) {
                    removeListener?.onRemove(position)
                }
                return super.onSingleTapUp(e)
            }
        })
        recyclerView?.setOnTouchListener { _, event ->
            mGestureDetector.onTouchEvent(event)
            // Returning false leaves the event unconsumed, so the RecyclerView still receives it
            // for scrolling and swiping.
            false
        }
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        // A row counts as swiped only after it moves 90% of its width.
        return 0.9f
    }

    interface IOnRemoveListener {
        fun onRemove(position: Int)
    }

}
