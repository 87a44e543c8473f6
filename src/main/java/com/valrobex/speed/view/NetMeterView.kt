/*
 * Draws a speed gauge: a 270-degree outer track with a progress arc for the current value, a
 * three-coloured inner band, the formatted value and its unit in the centre, six scale labels from
 * 0 to maxValue, a caption underneath and a white dot at the end of the progress arc.
 * onSizeChanged fixes the two ring rectangles, and onDraw reads them together with the value
 * fields. Every frame, onDraw reconfigures all paints from the current width and redraws
 * everything. The public setters only store a field and call invalidate(), so the next onDraw
 * picks up the change.
 */
package com.valrobex.speed.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.feisukj.base.util.PrintLog
import com.valrobex.speed.utils.NumUtils
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The JvmOverloads constructor lets the view be created from code or inflated from XML with
 * attributes; styled attributes are not read, so appearance comes only from the fields below.
 */
class NetMeterView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Colours are parsed once at construction; the first three colour the inner band's thirds,
     * from the start of the sweep onward.
     */
    private val ring_1_color = Color.parseColor("#00FFEE")
    private val ring_2_color = Color.parseColor("#FFEE00")
    private val ring_3_color = Color.parseColor("#FF3906")
    private val outRingBgColor = Color.parseColor("#989898")
    private val outRingColor = Color.parseColor("#B2A4FF")
    private val dot_color = Color.parseColor("#ffffff")
    private val centerTextColor = Color.parseColor("#00FFEE")
    private val otherTextColor = Color.parseColor("#ffffff")

    /**
     * 中心数值
     */
    private var centerValue = 0f

    /**
     * 下方数值单位
     */
    private var centerValueUnit = "Mb/s"

    /**
     * 最大值
     */
    private var maxValue = 100

    /**
     * 底部提示
     */
    private var bottomTip = "中国移动"

    /**
     * Both rectangles are filled only by onSizeChanged, so they stay empty until the view is first
     * laid out, and onDraw uses them as they are.
     */
    private val inRingRecf = RectF()
    private val outRingRecf = RectF()
    /**
     * Paints are reused across frames rather than allocated in onDraw; their settings are applied
     * each frame in onDraw.
     */
    private val ring1Paint = Paint()
    private val ring2Paint = Paint()
    private val ring3Paint = Paint()
    private val outRingBgPaint = Paint()
    private val outRingPaint = Paint()
    private val dotPaint = Paint()
    private val centerValuePaint = Paint()
    private val centerValueTipPaint = Paint()
    private val value1Paint = Paint()
    private val value2Paint = Paint()
    private val value3Paint = Paint()
    private val value4Paint = Paint()
    private val value5Paint = Paint()
    private val value6Paint = Paint()
    private val bottomTipPaint = Paint()
    /**
     * Canvas angles start at three o'clock and grow clockwise, so 135 is lower-left and 135 + 270
     * ends at lower-right, leaving a 90-degree gap centred at the bottom.
     */
    private val startAngle = 135F
    private val sweepAngle = 270F

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Both rings are squares sized from the shorter side. Their top offset is the margin left
        // on the shorter side, so on a tall view they sit near the top. For example, 400x600 gives
        // an outer square of 380 at left = top = 10, and 600x400 one at left 110, top 10.
        val big = min(width, height) * 0.95F
        // The inner ring uses 0.8 of the shorter side against 0.95 for the outer, so it sits
        // inside the outer track (radius 160 against 190 for a 400-wide view).
        val small = min(width, height) * 0.8F
        outRingRecf.left = (width - big) / 2f
        outRingRecf.top = (min(width, height) - big) / 2f
        outRingRecf.right = outRingRecf.left + big
        outRingRecf.bottom = outRingRecf.top + big

        inRingRecf.left = (width - small) / 2f
        inRingRecf.top = (min(width, height) - small) / 2f
        inRingRecf.right = inRingRecf.left + small
        inRingRecf.bottom = inRingRecf.top + small
    }

    /**
     * All paint sizes scale with width rather than the shorter side, so text and strokes follow
     * the view's width even when height is smaller.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        outRingBgPaint.apply {
            color = outRingBgColor
            style = Paint.Style.STROKE
            strokeWidth = width * 0.02F
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        outRingPaint.apply {
            color = outRingColor
            style = Paint.Style.STROKE
            strokeWidth = width * 0.02F
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }

        ring1Paint.apply {
            color = ring_1_color
            style = Paint.Style.STROKE
            strokeWidth = width * 0.04F
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        ring2Paint.apply {
            color = ring_2_color
            style = Paint.Style.STROKE
            strokeWidth = width * 0.04F
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        ring3Paint.apply {
            color = ring_3_color
            style = Paint.Style.STROKE
            strokeWidth = width * 0.04F
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        dotPaint.apply {
            color = dot_color
            style = Paint.Style.FILL
            strokeWidth = width * 0.025F
            isAntiAlias = true
        }

        centerValuePaint.apply {
            color = centerTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = width * 0.2F
        }

        centerValueTipPaint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = width * 0.08F
        }

        value1Paint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.04F
        }
        value2Paint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.04F
        }
        value3Paint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.04F
        }
        value4Paint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.04F
            textAlign = Paint.Align.RIGHT
        }
        value5Paint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.04F
            textAlign = Paint.Align.RIGHT
        }
        value6Paint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.04F
            textAlign = Paint.Align.RIGHT
        }
        bottomTipPaint.apply {
            color = otherTextColor
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = width * 0.05F
            textAlign = Paint.Align.CENTER
        }

        // The inner ring is centred horizontally, so centerX() is width / 2 and this radius is
        // 0.38 * width (152 for width 400). It matches the 0.38 factor hard-coded for the 0 and
        // max labels.
        val maxTextWidth = inRingRecf.centerX() - width * 0.24 / 2

        // Values above maxValue pin the arc to the full 270 degrees; otherwise the sweep is
        // proportional, e.g. 25 of 100 gives 25 / 100 * 270 = 67.5 degrees.
        val insetAngle = if (centerValue >= 0 && centerValue > maxValue) {
            sweepAngle
        } else {
            centerValue / maxValue * sweepAngle
        }

        // The grey full track is drawn first so the progress arc paints over it.
        canvas?.drawArc(outRingRecf, startAngle, sweepAngle, false, outRingBgPaint)
        canvas?.drawArc(outRingRecf, startAngle, insetAngle, false, outRingPaint)

        // Draw order matters: the full arc, then two thirds, then one third, each overlaying the
        // last. The result reads ring1 for 135–225, ring2 for 225–315 and ring3 for 315–405
        // degrees.
        canvas?.drawArc(inRingRecf, startAngle, sweepAngle, false, ring3Paint)
        canvas?.drawArc(inRingRecf, startAngle, sweepAngle / 3 * 2, false, ring2Paint)
        canvas?.drawArc(inRingRecf, startAngle, sweepAngle / 3, false, ring1Paint)

        // The number's baseline sits exactly at the outer ring's centre, so the digits appear just
        // above the centre point.
        canvas?.drawText(
            NumUtils.numFormat(centerValue, 1, 99, 1, 2),
            outRingRecf.centerX(),
            outRingRecf.centerY(),
            centerValuePaint
        )

        // The unit goes one glyph height of the unit text plus 3% of the view height below the
        // centre baseline.
        canvas?.drawText(
            centerValueUnit,
            outRingRecf.centerX(),
            outRingRecf.centerY() + getStringHeight(
                centerValueUnit,
                centerValueTipPaint
            ) + height * 0.03F,
            centerValueTipPaint
        )

        // Label k (0 to 5) sits at canvas angle 135 + 54k on radius 0.38 * width. This one is at
        // 135 degrees, so x = width/2 - 0.707 * 0.38 * width. Half the text height is added to y
        // to centre the digits vertically on that point.
        canvas?.drawText(
            "0",
            (width / 2 - width * cos(Math.toRadians(45.0)) * 0.38F).toFloat(),
            (outRingRecf.centerY() + getStringHeight(
                "0",
                value1Paint
            ) / 2 + sin(Math.toRadians(45.0)) * 0.38F * width).toFloat(),
            value1Paint
        )

        // 135 - 54 = 81; subtracting sin(81) and cos(81) places the label at canvas angle 189
        // degrees, just above the left horizontal. Labels 0 to 2 use the default left alignment,
        // so their text extends inward, towards the centre.
        canvas?.drawText(
            "${maxValue / 5}",
            (outRingRecf.centerX() - sin(Math.toRadians(135 - sweepAngle / 5.0)) * maxTextWidth).toFloat(),
            (outRingRecf.centerY() - cos(Math.toRadians(135 - sweepAngle / 5.0)) * maxTextWidth).toFloat() + getStringHeight(
                "${maxValue / 5}",
                value2Paint
            ) / 2,
            value2Paint
        )

        // 135 - 108 = 27 gives canvas angle 243 (upper-left). Adding a full text height, not half,
        // pushes the label down inside the ring.
        canvas?.drawText(
            "${maxValue / 5 * 2}",
            (outRingRecf.centerX() - sin(Math.toRadians(135 - sweepAngle / 5.0 * 2)) * maxTextWidth).toFloat(),
            (outRingRecf.centerY() - cos(Math.toRadians(135 - sweepAngle / 5.0 * 2)) * maxTextWidth).toFloat() + getStringHeight(
                "${maxValue / 5 * 2}",
                value3Paint
            ),
            value3Paint
        )

        // 225 - 162 = 63 gives canvas angle 297 (upper-right). Labels 3 to 5 are right-aligned so
        // their text ends at the point and extends inward.
        canvas?.drawText(
            "${maxValue / 5 * 3}",
            (outRingRecf.centerX() + cos(Math.toRadians(225 - sweepAngle / 5.0 * 3)) * maxTextWidth).toFloat(),
            (outRingRecf.centerY() - sin(Math.toRadians(225 - sweepAngle / 5.0 * 3)) * maxTextWidth + getStringHeight(
                "${maxValue / 5 * 3}",
                value4Paint
            )).toFloat(),
            value4Paint
        )

        // 216 - 225 = -9 gives canvas angle 351, just above the right horizontal. As with label 1,
        // half the text height centres it vertically.
        canvas?.drawText(
            "${maxValue / 5 * 4}",
            (outRingRecf.centerX() + cos(Math.toRadians(sweepAngle / 5 * 4 - 225.0)) * maxTextWidth).toFloat(),
            (outRingRecf.centerY() + sin(Math.toRadians(sweepAngle / 5 * 4 - 225.0)) * maxTextWidth + getStringHeight(
                "${maxValue / 5 * 4}",
                value5Paint
            ) / 2).toFloat(),
            value5Paint
        )

        // Mirror of the 0 label at canvas angle 45 (lower-right).
        canvas?.drawText(
            "$maxValue",
            (width / 2 + width * cos(Math.toRadians(45.0)) * 0.38F).toFloat(),
            (outRingRecf.centerY() + getStringHeight(
                "$maxValue",
                value6Paint
            ) / 2 + sin(Math.toRadians(45.0)) * 0.38F * width).toFloat(),
            value6Paint
        )

        // The caption is centred horizontally. Its baseline is one text height below the end
        // labels' point; that height is measured on the max-value text with value6Paint, not on
        // the caption itself.
        canvas?.drawText(
            bottomTip,
            outRingRecf.centerX(),
            (outRingRecf.centerY() + getStringHeight(
                "$maxValue",
                value6Paint
            ) + sin(Math.toRadians(45.0)) * 0.38F * width).toFloat(),
            bottomTipPaint
        )

        // The result is 0.475 * width (190 for width 400). This equals the outer ring radius only
        // while width is the shorter side.
        val dotPadding = outRingRecf.centerX() - width * 0.05F / 2

        var dotX = 0F
        var dotY = 0F

        // Each branch places the dot at canvas angle 135 + insetAngle on radius dotPadding, using
        // a reference angle from one quadrant. For example, 67.5 takes the second branch: 135 -
        // 67.5 = 67.5 puts the dot at canvas angle 202.5. Shared bounds such as 45 give the same
        // point in either branch.
        if (insetAngle >= 0 && insetAngle <= 45) {
            dotX = (outRingRecf.centerX() - cos(Math.toRadians(45 - insetAngle.toDouble())) * dotPadding).toFloat()
            dotY = (outRingRecf.centerY() + sin(Math.toRadians(45 - insetAngle.toDouble())) * dotPadding).toFloat()
        } else if (insetAngle >= 45 && insetAngle <= 135) {
            dotX = (outRingRecf.centerX() - sin(Math.toRadians(135 - insetAngle.toDouble())) * dotPadding).toFloat()
            dotY = (outRingRecf.centerY() - cos(Math.toRadians(135 - insetAngle.toDouble())) * dotPadding).toFloat()
        } else if (insetAngle >= 135 && insetAngle <= 225) {
            dotX = (outRingRecf.centerX() + cos(Math.toRadians(225 - insetAngle.toDouble())) * dotPadding).toFloat()
            dotY = (outRingRecf.centerY() - sin(Math.toRadians(225 - insetAngle.toDouble())) * dotPadding).toFloat()
        } else if (insetAngle >= 225 && insetAngle <= 270) {
            dotX = (outRingRecf.centerX() + cos(Math.toRadians(insetAngle - 225.toDouble())) * dotPadding).toFloat()
            dotY = (outRingRecf.centerY() + sin(Math.toRadians(insetAngle - 225.toDouble())) * dotPadding).toFloat()
        }

        // If insetAngle falls outside 0..270, no branch runs and the dot is drawn at the view's
        // top-left corner (0, 0).
        canvas?.drawCircle(dotX, dotY, width * 0.025F, dotPaint)
    }

    /**
     * 获取字符串高度
     *
     * @param string 字符串
     * @param paint 画笔
     * @return 该字符串在画笔染色下的高度
     */
    private fun getStringHeight(string: String, paint: Paint): Int {
        // getTextBounds measures the glyphs actually drawn, so heights vary with the characters;
        // the result is truncated to whole pixels.
        val rect = Rect()
        paint.getTextBounds(string, 0, string.length, rect)
        return rect.height()
    }

    /**
     * No clamping is done here; onDraw handles values above maxValue.
     */
    fun setCenterValue(value: Float) {
        centerValue = value
        invalidate()
        // The new value is passed to PrintLog.logD on every call.
        PrintLog.logD("setCenterValue：$value")
    }

    fun setCenterValueUnit(str: String) {
        centerValueUnit = str
        invalidate()
    }

    /**
     * Intermediate labels use integer division before multiplying. For example, 7 gives labels 0,
     * 1, 2, 3, 4, 7, and 100 gives 20, 40, 60, 80.
     */
    fun setMaxValue(value: Int) {
        maxValue = value
        invalidate()
    }

    fun setBottomTip(str: String) {
        bottomTip = str
        invalidate()
    }
}
