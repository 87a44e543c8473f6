/*
 * Renders the app's screens and custom views under Robolectric's native graphics and checks
 * pixels, layout sizes and guideline positions. render() measures and lays out a view at an exact
 * size and draws it into a bitmap, assertNear() compares colours channel by channel, and tick()
 * advances the paused main looper in simulated time so animation loops can be stepped. The last
 * test checks NetWorkSpeedUtils.getNetType at each band edge.
 */
package com.valrobex.speed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.valrobex.speed.ui.activity.HomeActivity
import com.valrobex.speed.ui.activity.TestActivity
import com.valrobex.speed.utils.NetWorkSpeedUtils
import com.valrobex.speed.view.DetectionView
import com.valrobex.speed.view.LineChartView
import com.valrobex.speed.view.LoadingBgView
import com.valrobex.speed.view.MyLineChartView
import com.valrobex.speed.view.NetMeterView
import com.valrobex.speed.view.NetWorkSpeedView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensAndViewsTest {
    private val green = Color.parseColor("#FF4DFFBC")

    /**
     * EXACTLY specs force the given size whatever the view asks for; the default 400 × 400 is what
     * the pixel coordinates in the tests assume.
     */
    private fun render(v: View, w: Int = 400, h: Int = 400): Bitmap {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    // Antialiasing may shift a channel by one.
    private fun assertNear(expected: Int, actual: Int) =
        assertTrue(Integer.toHexString(actual), (0..24 step 8).all { abs((expected shr it and 255) - (actual shr it and 255)) <= 2 })

    /**
     * Reads the position of the view's guideline with id guide as a fraction from 0 to 1; the
     * detection and loading views move it as they animate.
     */
    private fun percent(v: View) = (v.findViewById<Guideline>(R.id.guide).layoutParams as ConstraintLayout.LayoutParams).guidePercent

    private fun tick(ms: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun mainActivityShowsActivityMain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The layout's root is the content view's first child, and that root's first child must be
        // a laid-out, visible TextView.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val text = root.getChildAt(0) as TextView
        assertEquals("Hello World!", text.text.toString())
        assertTrue(text.isShown && text.width > 0)
    }

    @Test
    fun testActivityChartDrawsItsEightValues() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val chart = activity.findViewById<MyLineChartView>(R.id.chart)
        assertTrue(chart.isShown && chart.width > 0 && chart.height > 0)
        // The chart is split into ten equal columns, and each bar is sampled at its column's
        // centre x.
        val slot = chart.width / 10
        // Lowest point of each column's bar (labels sit above it); -1 where nothing is drawn.
        val bars = { bmp: Bitmap -> (0 until 10).map { i -> (0 until bmp.height).lastOrNull { bmp.getPixel(slot * i + slot / 2, it) == green } ?: -1 } }
        val bottoms = bars(render(chart, chart.width, chart.height))
        // Only the first eight columns hold a bar, one for each of the eight values listed below;
        // columns nine and ten stay empty.
        assertTrue(bottoms.take(8).all { it > 0 } && bottoms.drop(8).all { it == -1 })
        // Sorting by value and sorting by bottom must agree: index 7 (value 100) comes first in
        // both and index 6 (value 2) last, since a smaller y is higher on screen.
        val values = listOf(20, 25, 15, 36, 45, 5, 2, 100)
        // A larger value stands higher.
        assertEquals(values.indices.sortedByDescending { values[it] }, (0 until 8).sortedBy { bottoms[it] })

        // A value too high for any scale puts every bar at the bottom, only while it is shown
        chart.addData(5000)
        // This draw happens while 5000 is present; after clean() only 5 and 40 remain, and 40 must
        // again sit higher than 5 while staying inside the view.
        render(chart, chart.width, chart.height)
        chart.clean()
        listOf(5, 40).forEach { chart.addData(it) }
        val after = bars(render(chart, chart.width, chart.height))
        assertTrue(after.toString(), after[1] in 1 until after[0])
    }

    @Test
    fun homeAnalyticsSessionRunsThroughResumeAndPause() {
        // Passes as long as no lifecycle call throws; after setup() the activity is paused twice,
        // with a resume between, before it is stopped and destroyed.
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause().resume().pause().stop().destroy()
    }

    @Test
    fun unusedViewsDrawInAMeasuredLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val meter = NetMeterView(activity).apply { setMaxValue(100); setCenterValue(50f) }
        val line = LineChartView(activity).apply { listOf(3, 9, 1, 7).forEach { addData(it) } }
        val wave = NetWorkSpeedView(activity, null)
        val frame = FrameLayout(activity)
        activity.setContentView(frame)
        listOf(meter, line, wave).forEach { frame.addView(it, FrameLayout.LayoutParams(400, 400)) }
        ShadowLooper.idleMainLooper()
        assertEquals(400, wave.width)

        // Half of the dial: the progress arc covers the left end, the grey track the right one.
        val dial = render(meter)
        assertNear(Color.parseColor("#B2A4FF"), dial.getPixel(10, 200))
        assertNear(Color.parseColor("#989898"), dial.getPixel(390, 200))

        // Four points in the first four of ten columns, 1 at 85 % of the height, 9 at 15 %.
        val chart = render(line)
        // The expected points fit y = 375 − 35·v at the column centres 20, 60, 100 and 140 px: 3
        // gives 270 and 7 gives 130.
        listOf(20 to 270, 60 to 60, 100 to 340, 140 to 130).forEach { (x, y) -> assertNear(green, chart.getPixel(x, y)) }
        // x = 180 is the centre of the fifth column, which holds no data, so that whole pixel
        // column must be transparent.
        assertTrue((0 until 400).none { Color.alpha(chart.getPixel(180, it)) > 0 })

        // The faint wave starts 50 px above the bottom; the top half stays empty.
        val curve = render(wave)
        assertTrue(Color.alpha(curve.getPixel(1, 350)) > 0)
        assertTrue((0 until 400).none { Color.alpha(curve.getPixel(it, 100)) > 0 })
        // also when the view sits lower in its parent
        wave.layout(0, 300, 400, 700)
        // The view keeps its 400 px height, so row 350 still lies 50 px above its own bottom; the
        // wave is drawn relative to the view, not to the parent.
        val lower = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { wave.draw(Canvas(it)) }
        assertTrue(Color.alpha(lower.getPixel(1, 350)) > 0)
        // A wide dial stays inside the view's height, centred across its width
        assertNear(Color.parseColor("#B2A4FF"), render(meter, 600, 400).getPixel(110, 200))
    }

    @Test
    fun detectionAndLoadingViewsStartAndStopTheirGuidelineLoop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Built in code as a layout would: inflated children, then onFinishInflate.
        val detection = object : DetectionView(activity, null) { init { onFinishInflate() } }
        val loading = object : LoadingBgView(activity, null) { init { onFinishInflate() } }
        val frame = FrameLayout(activity)
        activity.setContentView(frame)
        frame.addView(detection, FrameLayout.LayoutParams(400, 400))
        frame.addView(loading, FrameLayout.LayoutParams(400, 400))
        ShadowLooper.idleMainLooper()
        // Before start() the guides rest at their ends: the scan at 100 % and the sweep at 0 %.
        assertEquals(1f, percent(detection))
        assertEquals(0f, percent(loading))

        detection.start()
        loading.start()
        // Ten ticks are 100 ms of simulated time, enough to move both guides more than 5 % from
        // where they began.
        repeat(10) { tick() }
        val p = percent(detection)
        val q = percent(loading)
        assertTrue(p < 0.95f && q > 0.05f)
        // The scan line sits at the guide, the sweep fills up to it.
        assertNear(green, render(detection).getPixel(200, (p * 400).toInt() - 1))
        // Just left of the guide the sweep is filled with alpha 0x33; just right of it nothing is
        // drawn.
        val sweep = render(loading)
        assertEquals(0x33, Color.alpha(sweep.getPixel((q * 400).toInt() - 2, 200)))
        assertEquals(0, Color.alpha(sweep.getPixel((q * 400).toInt() + 2, 200)))

        val down = mutableListOf<Float>()
        val right = mutableListOf<Float>()
        repeat(250) { tick(); down += percent(detection); right += percent(loading) }
        // The scan bounces between about 5 % and 95 %; the sweep runs to 100 % and wraps to 0.
        assertEquals(0.05f, down.min(), 0.011f)
        // The first 100 samples are dropped, so the upper bound has to be reached by a later
        // upward run rather than by the start near 100 %.
        assertEquals(0.95f, down.drop(100).max(), 0.011f)
        // Marks each step as rising or not and counts changes between neighbours: 0.5, 0.4, 0.5,
        // 0.4 gives false, true, false, so two turns.
        val turns = down.zipWithNext { a, b -> b > a }.zipWithNext().count { (a, b) -> a != b }
        assertTrue(turns >= 2)
        assertEquals(1f, right.max(), 0.011f)
        val wrap = right.indexOf(0f)
        // The sample after the wrap is exactly 0.01, so the sweep moves 1 % per 10 ms tick and
        // restarts from 0.
        assertTrue(wrap > 0 && right[wrap - 1] > 0.99f && right[wrap + 1] == 0.01f)

        detection.stop()
        loading.stop()
        tick(100)
        assertEquals(1f, percent(detection))
        assertEquals(0f, percent(loading))
    }

    @Test
    fun netTypeMapsSpeedsToBandsAtTheirEdges() {
        // Each pair is a band's lower edge in kB (×1024 bytes) and its name; anything below the
        // first edge is named 1M.
        val bands = listOf(154 to "2M", 256 to "3M", 384 to "4M", 512 to "6M", 620 to "8M", 1024 to "10M",
            1280 to "12M", 1536 to "20M", 3840 to "50M", 7680 to "100M")
        var below = "1M"
        for ((kb, name) in bands) {
            // One byte below an edge still reads as the band beneath it, e.g. 1536 × 1024 =
            // 1572864 is 20M while 1572863 is 12M.
            assertEquals(below, NetWorkSpeedUtils.getNetType(kb * 1024L - 1))
            assertEquals(name, NetWorkSpeedUtils.getNetType(kb * 1024L))
            below = name
        }
        // Zero, negative and small values fall to 1M, and Long.MAX_VALUE stays in the top band.
        assertEquals("1M", NetWorkSpeedUtils.getNetType(0))
        assertEquals("1M", NetWorkSpeedUtils.getNetType(-4096))
        assertEquals("1M", NetWorkSpeedUtils.getNetType(10 * 1024L))
        assertEquals("100M", NetWorkSpeedUtils.getNetType(Long.MAX_VALUE))
    }
}
