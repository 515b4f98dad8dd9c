package com.melvavik.payment_ui_sdk.screens.bluetooth.utils

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvavik.payment_ui_sdk.R

/**
 * Draws a row of dots below the list and highlights one of them. On tablets, pageCount items share
 * one dot.
 */
class CirclePagerIndicatorDecoration(private val pageCount: Int) :
    RecyclerView.ItemDecoration() {

    /**
     * Height of the band below each item that holds the dots.
     */
    private val mIndicatorHeight = (DP * 32).toInt()

    private val mIndicatorStrokeWidth: Float = DP * 2

    private val mIndicatorItemLength = DP * 24

    private val mIndicatorItemPadding = DP * 4

    private val mInterpolator: Interpolator = AccelerateDecelerateInterpolator()

    private val mPaint: Paint = Paint()

    init {
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeWidth = mIndicatorStrokeWidth
        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Reserves the indicator band under every item so the dots drawn there don't overlap a
        // card.
        outRect.bottom = mIndicatorHeight
    }

    override fun onDrawOver(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.onDrawOver(c, parent, state)

        // Phone layout is used when there is no context to read the flag from.
        val isTablet = parent.context?.resources?.getBoolean(R.bool.isTablet) ?: false

        val itemCount = (parent.adapter?.let {
            if (isTablet) {
                // Math.ceil counts a partly filled page as a page: 7 items over 3 per page gives
                // 2.33, so 3 dots. 5 over 2 gives 2.5, so also 3.
                Math.ceil((it.itemCount.toDouble() / pageCount)).toInt()
            } else {
                it.itemCount
            }
        } ?: 0)
        if (itemCount > 0) {
            // center horizontally, calculate width and subtract half from center
            val totalLength = mIndicatorItemLength * itemCount
            // n dots have n - 1 gaps, e.g. 3 dots span 3 × 24 dp + 2 × 4 dp = 80 dp.
            val paddingBetweenItems = kotlin.math.max(0, itemCount - 1) * mIndicatorItemPadding
            val indicatorTotalWidth = totalLength + paddingBetweenItems
            val indicatorStartX = (parent.width - indicatorTotalWidth) / 2F

            // center vertically in the allotted space
            val indicatorPosY = parent.height - mIndicatorHeight / 2F

            drawInactiveIndicators(
                c,
                indicatorStartX,
                indicatorPosY,
                itemCount,
                ContextCompat.getColor(parent.context, R.color.color_inactive)
            )

            // find active page (which should be highlighted)
            val layoutManager =
                parent.layoutManager as LinearLayoutManager? ?: return
            // The last visible item's position, mapped to its page on tablets, is used as the
            // highlighted dot index.
            val activePosition = layoutManager.findLastVisibleItemPosition()
            if (activePosition == RecyclerView.NO_POSITION) {
                return
            }

            // find offset of active page (if the user is scrolling)
            val activeChild = layoutManager.findViewByPosition(activePosition)
            if (activeChild != null) {

                // e.g. a 300 px child at left -150 gives a raw progress of 0.5 before
                // interpolation.
                val left = activeChild.left
                val width = activeChild.width

                // on swipe the active item will be positioned from [-width, 0]
                // interpolate offset for smooth animation
                val progress = mInterpolator.getInterpolation(left * -1 / width.toFloat())

                // Uses the same slot layout as the inactive pass, so the highlight covers exactly
                // one inactive dot.
                drawHighlights(
                    c,
                    indicatorStartX,
                    indicatorPosY,
                    if (isTablet) activePosition / pageCount else activePosition,
                    progress,
                    ContextCompat.getColor(parent.context, R.color.color_highlight)
                )
            }
        }
    }

    private fun drawInactiveIndicators(
        c: Canvas,
        indicatorStartX: Float,
        indicatorPosY: Float,
        itemCount: Int,
        color: Int
    ) {

        // width of item indicator including padding
        val itemWidth: Float = mIndicatorItemLength + mIndicatorItemPadding
        var start = indicatorStartX

        // The paint is shared. The inactive pass runs first so the highlight colour is drawn over
        // it.
        mPaint.color = color

        // draw a circle for every item
        for (i in 0 until itemCount) {
            // Radius is a sixth of the slot, (24 + 4) dp / 6 ≈ 4.67 dp, centred at the end of the
            // slot's item length.
            c.drawCircle(start + mIndicatorItemLength, indicatorPosY, itemWidth / 6, mPaint)
            start += itemWidth
        }
    }

    private fun drawHighlights(
        c: Canvas,
        indicatorStartX: Float,
        indicatorPosY: Float,
        highlightPosition: Int,
        progress: Float,
        color: Int
    ) {

        mPaint.color = color

        // width of item indicator including padding
        val itemWidth: Float = mIndicatorItemLength + mIndicatorItemPadding

        when (progress) {
            0F -> {
                // no swipe, draw a normal indicator
                val highlightStart: Float =
                    indicatorStartX + (itemWidth * highlightPosition)
                c.drawCircle(
                    highlightStart + mIndicatorItemLength,
                    indicatorPosY,
                    itemWidth / 6,
                    mPaint
                )
            }
            else -> {
                // while swiping, the same full indicator is drawn
                val highlightStart: Float =
                    indicatorStartX + (itemWidth * highlightPosition)
                c.drawCircle(
                    highlightStart + mIndicatorItemLength,
                    indicatorPosY,
                    itemWidth / 6,
                    mPaint
                )
            }
        }
    }

    companion object {
        /**
         * Pixels per dp from the system display metrics, read once when the class loads.
         */
        private val DP = Resources.getSystem().displayMetrics.density
    }
}
