/*
 * Draws up to ten integer samples as a connected line chart, with a dot and a value label at each
 * point. addData stores a value and requests a redraw. Each onDraw then resets the paints from the
 * current width and recomputes the x and y pixel positions before drawing. The three lists are
 * shared by index: list holds values, xList and yList hold coordinates. clean empties all three
 * without requesting a redraw.
 */
package com.valrobex.speed.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import com.feisukj.base.util.PrintLog

class LineChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Values in insertion order. addData caps this at ten, so xList's ten fixed slots cover every
     * index used in onDraw.
     */
    private var list: MutableList<Int> = mutableListOf()
    private var xList: MutableList<Int> = mutableListOf()
    private var yList: MutableList<Int> = mutableListOf()

    private val lineColor: Int = Color.parseColor("#FF4DFFBC")
    private val dotColor: Int = Color.parseColor("#FF4DFFBC")
    private val textColor: Int = Color.parseColor("#FF4DFFBC")

    private var linePaint: Paint = Paint()
    private var dotPaint: Paint = Paint()
    private var textPaint: Paint = Paint()
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        initPaint()
        initX()
        initY()

        for (i in 0 until list.size) {
            if (i == 0) {
                // The first point has no predecessor, so a zero-length line is drawn at it.
                canvas?.drawLine(xList[0].toFloat(), yList[0].toFloat(), xList[0].toFloat(), yList[0].toFloat(), linePaint)
            } else {
                canvas?.drawLine(xList[i - 1].toFloat(), yList[i - 1].toFloat(), xList[i].toFloat(), yList[i].toFloat(), linePaint)
            }
            canvas?.drawCircle(xList[i].toFloat(), yList[i].toFloat(), width * 0.01f, dotPaint)
            // Screen y grows downward, so a yList entry larger than both neighbours is a point
            // lower than both (a value dip). Its label goes 1.5 text heights below; all others,
            // including both ends, go above. Example: values 5, 2, 6 put the label for 2
            // underneath.
            if (i != 0 && i < list.size - 1 && yList[i] > yList[i - 1] && yList[i] > yList[i + 1]) {
                canvas?.drawText(list[i].toString(), xList[i].toFloat(), (yList[i] + getStringHeight(list[i].toString(), textPaint) * 1.5).toFloat(), textPaint)
            } else {
                canvas?.drawText(list[i].toString(), xList[i].toFloat(), (yList[i] - getStringHeight(list[i].toString(), textPaint) * 1.5).toFloat(), textPaint)
            }
        }
    }

    // Maps each value into the middle 70% of the view height, larger values higher up
    private fun initY() {
        // Example: height 1000 and values 2, 4, 6 give maxHeight 700 and y values 850, 500 and
        // 150.
        val maxHeight = height * 0.7f
        yList.clear()
        list.forEach {
            // Equal max and min would divide by zero, so every point is placed 85% of the way down
            // the view.
            if (list.max() == list.min()) {
                yList.add((height - height * 0.15f).toInt())
                PrintLog.logD("max() == min ${(height - height * 0.15f)}")
            } else {
                yList.add(
                    ((maxHeight -
                            (it - list.min())
                                .toFloat() / (list.max() - list.min()).toFloat() * maxHeight)
                                + height * 0.15f)
                        .toInt()
                )
                PrintLog.logD("max() != min ${((maxHeight -
                        (it - list.min())
                            .toFloat() / (list.max() - list.min()).toFloat() * maxHeight)
                        + height * 0.15f)
                    .toInt()}")
            }
        }
    }

    private fun initX() {
        xList.clear()
        // Integer division; width 1000 gives columns of 100 and x values 50, 150 … 950, one per
        // slot.
        val columnWidth = width / 10
        val halfColumn = columnWidth / 2
        xList.add(0, halfColumn + 0 * columnWidth)
        xList.add(1, halfColumn + 1 * columnWidth)
        xList.add(2, halfColumn + 2 * columnWidth)
        xList.add(3, halfColumn + 3 * columnWidth)
        xList.add(4, halfColumn + 4 * columnWidth)
        xList.add(5, halfColumn + 5 * columnWidth)
        xList.add(6, halfColumn + 6 * columnWidth)
        xList.add(7, halfColumn + 7 * columnWidth)
        xList.add(8, halfColumn + 8 * columnWidth)
        xList.add(9, halfColumn + 9 * columnWidth)
    }

    private fun initPaint() {
        linePaint.let {
            it.color = lineColor
            it.style = Paint.Style.FILL
            // Stroke and text sizes scale with the width, which is why initPaint runs on every
            // draw.
            it.strokeWidth = width * 0.005f
            it.isAntiAlias = true
        }
        dotPaint.let {
            it.color = dotColor
            it.style = Paint.Style.FILL
            it.strokeWidth = width * 0.03f
            it.isAntiAlias = true
        }
        textPaint.let {
            it.color = textColor
            it.style = Paint.Style.FILL
            it.textSize = width * 0.03f
            it.isAntiAlias = true
            it.textAlign = Paint.Align.CENTER
        }
    }

    /**
     * Returns the pixel height of the text's tight bounds, used to offset labels from their
     * points.
     */
    private fun getStringHeight(string: String, paint: Paint): Int {
        val rect = Rect()
        paint.getTextBounds(string, 0, string.length, rect)
        return rect.height()
    }

    fun addData(i: Int) {
        // A value past the tenth is dropped, but invalidate still runs.
        if (list.size < 10) {
            list.add(i)
        }
        invalidate()
    }

    fun clean() {
        list.clear()
        xList.clear()
        yList.clear()
    }
}
