/*
 * Draws a circular core with a blurred shadow, and under it concentric rings that grow outward
 * from the core edge to the view edge while fading and shifting colour. The view measures itself
 * square, and onSizeChanged derives the centre, core radius and ring range that every draw uses.
 * startPulse begins a frame loop driven from onDraw: the core first runs a short intro, then the
 * ring offsets advance each frame. stopPulse lets the rings already in flight finish, after which
 * the loop ends and the rings reset.
 */
package com.welbelia.vpntunnel.ui.widget

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import com.welbelia.vpntunnel.Styleables
import com.welbelia.vpntunnel.ui.util.DimenUtils
import com.welbelia.vpntunnel.ui.util.ObservableViewProperty
import com.calrevex.vpntunnel.android.R

class PulseView : FrameLayout {

    /**
     * Fraction of half the smaller side by which the core radius is reduced. Changing it
     * recomputes minRadius and pulseRange from the current bounds, which are empty, so both come
     * out zero, until the first size change.
     */
    var pulseExpansion: Float by ObservableViewProperty<Float>(
        onChange = {
            minRadius = radiusFor(it, bounds)
            pulseRange = maxRadius - minRadius
        }
    )
    /**
     * Base colour of the rings and the core outline; onDraw tints the paints toward pulseEndColor
     * for each ring and sets this colour back afterwards.
     */
    var color: Int by ObservableViewProperty<Int>(
        onChange = {
            fillPaint.color = it
            strokePaint.color = it
        }
    )

    /**
     * Shared by the outline and its shadow, so the blurred shadow ring matches the outline drawn
     * over it.
     */
    var strokeWidth: Float
        get() = strokePaint.strokeWidth
        set(value) {
            shadowPaint.strokeWidth = value
            strokePaint.strokeWidth = value
            invalidate()
        }
    
    /**
     * Setting it discards the current ring offsets and puts the rings back in their staggered
     * start positions.
     */
    var pulseCount: Int
        get() = pulseOffsets.size
        set(value) {
            pulseOffsets = createPulses(value)
        }

    var shadowColor: Int
        get() = shadowPaint.color
        set(value) {
            shadowPaint.color = value
        }

    private var centerX = 0f
    private var centerY = 0f

    private var minRadius = 0f
    private var maxRadius = 0f

    /**
     * maxRadius - minRadius: the distance a ring travels from the core edge to the view edge.
     */
    private var pulseRange = 0f
    /**
     * Core intro progress from 0 to 1; rings do not advance until it reaches 1.
     */
    private var animationProgress = 0f
    private var animating = false
    /**
     * Set by stopPulse: frames keep running without wrapping offsets so rings in flight can
     * finish, then it is cleared once they all pass 1.
     */
    private var looping = false
    /**
     * Timestamp of the previous advance, giving the elapsed time for each frame.
     */
    private var lastFrameTime: Long = 0
    private var bounds = RectF()

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Position of each ring along its path: at or below 0 it is waiting to start, in (0, 1] it is
     * visible, above 1 it has finished.
     */
    private var pulseOffsets = FloatArray(0)
    var pulseEndColor: Int = 0

    /**
     * Holds one interpolator, colour evaluator and blur filter shared by every PulseView instance.
     */
    private object PulseViewHelper {

        private val interpolator = DecelerateInterpolator()
        private val evaluator = ArgbEvaluator()
        private val blurFilter = BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL)

        /**
         * Maps 0 and 1 to 0 and dips to -1/3 at 0.5, so during the intro the core radius falls to
         * minRadius - pulseRange/3 and returns to minRadius.
         */
        fun easeOut(x: Float): Float {
            return (square(2 * x - 1) - 1) / 3
        }

        fun square(x: Float): Float = x * x

        fun getInterpolator(): DecelerateInterpolator = interpolator

        fun getEvaluator(): ArgbEvaluator = evaluator

        fun getBlurFilter(): BlurMaskFilter = blurFilter

    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * setWillNotDraw(false) is needed because FrameLayout otherwise skips onDraw.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)

        var a = context.obtainStyledAttributes(
            attrs,
            Styleables.StyleableIds.PulseView,
            defStyleAttr,
            R.style.Widget_MyTheme_PulseView
        )
        val centerColor: Int
        try {
            // Attributes are read by their index in the styleable array; the ring count defaults
            // to 4.
            centerColor = a.getColor(0, Color.WHITE)
            color = a.getColor(1, Color.GRAY)
            pulseEndColor = a.getColor(3, Color.BLUE)
            pulseExpansion = a.getFloat(4, 0f)
            pulseCount = a.getInt(2, 4)
        } finally {
            a.recycle()
        }

        strokePaint.isAntiAlias = true
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.style = Paint.Style.STROKE

        shadowPaint.maskFilter = PulseViewHelper.getBlurFilter()
        shadowPaint.isAntiAlias = true
        shadowPaint.strokeCap = Paint.Cap.BUTT
        shadowPaint.style = Paint.Style.STROKE

        fillPaint.style = Paint.Style.FILL

        centerPaint.color = centerColor
        centerPaint.style = Paint.Style.FILL

        // Read after the first block so that the shadow colour can default to the ring colour
        // already resolved there.
        a = context.obtainStyledAttributes(
            attrs,
            Styleables.StyleableIds.StrokeView,
            defStyleAttr,
            R.style.Widget_MyTheme_PulseView
        )
        try {
            strokeWidth = a.getDimension(
                1,
                DimenUtils.dpToPx(resources, 2f)
            )
            shadowColor = a.getColor(0, color)
        } finally {
            a.recycle()
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSpecMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val wSpecSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val hSpecMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val hSpecSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // Produces one square size. A fixed width wins when the height is bounded, then a bounded
        // non-zero height, else the smaller spec size; e.g. width EXACTLY 300 with height AT_MOST
        // 500 gives 300, and width AT_MOST 300 with height EXACTLY 500 gives 500.
        var desiredSize: Int
        // set dimension based on available height/width, otherwise picking the smaller one.
        if ((hSpecMode == View.MeasureSpec.EXACTLY || hSpecMode == View.MeasureSpec.AT_MOST) && wSpecMode == View.MeasureSpec.EXACTLY && wSpecSize > 0) {
            desiredSize = wSpecSize
        } else if ((hSpecMode == View.MeasureSpec.EXACTLY || hSpecMode == View.MeasureSpec.AT_MOST) && hSpecSize > 0) {
            desiredSize = hSpecSize
        } else if (wSpecSize < hSpecSize) {
            desiredSize = wSpecSize
        } else {
            desiredSize = hSpecSize
        }

        // Both dimensions are passed on as EXACTLY, so the view and its children are laid out in
        // that square.
        desiredSize = View.MeasureSpec.makeMeasureSpec(
            desiredSize, View.MeasureSpec.EXACTLY
        )
        super.onMeasure(desiredSize, desiredSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds = RectF(0f, 0f, w.toFloat(), h.toFloat())
        centerX = bounds.centerX()
        centerY = bounds.centerY()
        // E.g. 200x200 with pulseExpansion 0.25 gives minRadius 75, maxRadius 100 and pulseRange
        // 25.
        minRadius = radiusFor(pulseExpansion, bounds)
        maxRadius = Math.min(bounds.width(), bounds.height()) / 2
        pulseRange = maxRadius - minRadius
    }

    fun startPulse() {
        animating = true
        invalidate()
        // Taken after invalidate, but the frame is drawn later, so the first elapsed time is
        // measured from here.
        lastFrameTime = AnimationUtils.currentAnimationTimeMillis()
    }

    /**
     * The core intro comes first: progress grows by elapsed/800, so it takes 800 ms, and the early
     * return keeps the rings still until it completes.
     */
    private fun advanceAnimation(elapsed: Long) {
        if (animationProgress < 1) {
            // for first pulse, expand core
            animationProgress += elapsed / 800f
            if (animationProgress > 1) {
                animationProgress = 1f
            }
            return
        }
        var i = 0
        val N = pulseOffsets.size - 1
        while (i <= N) {
            // Each ring covers its path in 2500 ms; e.g. a 16 ms frame adds 0.0064.
            pulseOffsets[i] = pulseOffsets[i] + elapsed / 2500f
            // While not looping, offsets past 1 wrap back toward 0. Kotlin's % keeps the sign, so
            // negative waiting offsets are unchanged until they cross 0.
            if (!looping) {
                pulseOffsets[i] = pulseOffsets[i] % 1f
            }
            ++i
        }
        // With rings present, the modulo holds offsets below 1 until stopPulse sets looping. Once
        // every offset reaches 1 or more, the rings and the core intro are reset and looping is
        // cleared, so onDraw stops requesting frames.
        var allDead = true
        for (offset in pulseOffsets) {
            if (offset < 1) {
                allDead = false
            }
        }
        if (allDead) {
            looping = false
            pulseOffsets = createPulses(pulseCount)
            animationProgress = 0f
        }
    }

    /**
     * Drawing does not halt at once: rings in flight keep moving until all pass 1, and then
     * advanceAnimation resets the view.
     */
    fun stopPulse() {
        if (animating) {
            animating = false
            looping = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Each frame advances the state by the real elapsed time and invalidates again, forming
        // the loop that runs until both flags are false.
        if (animating || looping) {
            advanceAnimation(AnimationUtils.currentAnimationTimeMillis() - lastFrameTime)
            lastFrameTime = AnimationUtils.currentAnimationTimeMillis()
            invalidate()
        }
        for (offset in pulseOffsets) {
            // Offset 0 is skipped, so a ring first appears on the frame after it leaves 0.
            if (offset <= 0 || offset > 1) {
                continue
            }
            // Decelerate curve: e.g. offset 0.5 gives progress 0.75, so fill alpha is int(0.3 *
            // 0.25 * 255) = 19 and stroke alpha is 63.
            val progress =
                PulseViewHelper.getInterpolator().getInterpolation(offset)
            val r = radiusAt(progress)
            val shouldTint = color != pulseEndColor
            if (shouldTint) {
                val pulseColor = PulseViewHelper.getEvaluator().evaluate(
                    progress, color, pulseEndColor
                ) as Int
                fillPaint.color = pulseColor
                strokePaint.color = pulseColor
            }
            // draw fill with low opacity
            drawPulse(canvas, r, fillPaint, 0.3f * (1 - progress))
            // draw stroke
            drawPulse(canvas, r, strokePaint, 1 - progress)
            // Restores the base colour so the next ring and the core outline start from it.
            if (shouldTint) {
                fillPaint.color = color
                strokePaint.color = color
            }
        }

        // The core is drawn last so it covers the inner part of the rings; once the intro is done
        // its radius is minRadius.
        val r = radiusAt(PulseViewHelper.easeOut(animationProgress))
        // draw center over its blurred shadow, which keeps its own colour's alpha
        canvas.drawCircle(centerX, centerY, r, shadowPaint)
        drawPulse(canvas, r, centerPaint)
        drawPulse(canvas, r, strokePaint)
    }

    /**
     * Staggers rings by 1/count; e.g. count 4 gives 0, -0.25, -0.5, -0.75, so they enter a quarter
     * of a travel apart. Count 0 yields an empty array.
     */
    private fun createPulses(count: Int): FloatArray {
        val interval = 1f / count
        var x = interval
        val offsets = FloatArray(count)
        // stagger the pulses: 0, -interval, -2 * interval, ...
        for (i in offsets.indices) {
            x -= interval
            offsets[i] = x
        }
        return offsets
    }

    private fun drawPulse(canvas: Canvas, radius: Float, paint: Paint, alpha: Float = 1f) {
        // Overwrites the paint's alpha, which stays set for later draws until the next call or
        // colour change.
        paint.alpha = (alpha * 255).toInt()
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    private fun radiusAt(progress: Float): Float {
        return minRadius + pulseRange * progress
    }

    /**
     * E.g. a 200x300 rect with padding 0.1 gives 200 * 0.9 / 2 = 90.
     */
    private fun radiusFor(padding: Float, rect: RectF): Float {
        return Math.min(rect.width(), rect.height()) * (1 - padding) / 2
    }

}
