/*
 * Draws a circular progress ring: a full track in normalColor, a blurred and offset shadow of the
 * progress arc, and the progress arc in activatedColor on top, all with one shared stroke paint.
 * The constructor reads the stroke width and colours from attributes, onSizeChanged insets the
 * ring rectangle by the stroke width, and onDraw paints the three arcs in that order, starting at
 * 12 o'clock and running clockwise.
 */
package com.welbelia.vpntunnel.ui.widget

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.welbelia.vpntunnel.Styleables
import com.welbelia.vpntunnel.ui.util.DimenUtils
import com.welbelia.vpntunnel.ui.util.ObservableViewProperty
import com.calrevex.vpntunnel.android.R

class StatsView : FrameLayout {

    var shadowColor: Int by ObservableViewProperty<Int>()
    var normalColor: Int by ObservableViewProperty<Int>()
    var activatedColor: Int by ObservableViewProperty<Int>()

    /**
     * Fraction of a full turn, drawn as a sweep of progress * 360 degrees; e.g. 0.25 covers 12 to
     * 3 o'clock.
     */
    var progress: Float by ObservableViewProperty<Float>()

    /**
     * Equal values are skipped; otherwise the arc paint is updated and layout requested. The
     * ring's inset is taken from this width when onSizeChanged runs.
     */
    var strokeWidth: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            arcPaint.strokeWidth = value.toFloat()
            requestLayout()
        }

    private var bounds = RectF()

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The blur filter is shared by all StatsView instances.
     */
    private object StatsViewHelper {

        private val shadowBlur = BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL)

        fun getBlurFilter(): BlurMaskFilter {
            return shadowBlur
        }

        fun insetBy(f: RectF, amount: Float): RectF {
            return RectF(f.left + amount, f.top + amount, f.right - amount, f.bottom - amount)
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
        // A software layer lets the BlurMaskFilter on the shadow arc take effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Set up the paint for the arc
        arcPaint.isAntiAlias = true
        arcPaint.strokeCap = Paint.Cap.BUTT
        arcPaint.style = Paint.Style.STROKE

        var a = context.obtainStyledAttributes(attrs, Styleables.StyleableIds.StrokeView, defStyleAttr, R.style.Widget_MyTheme_StatsView)
        try {
            // Defaults are a 3dp stroke and a mostly transparent black shadow.
            strokeWidth = a.getDimensionPixelSize(1, DimenUtils.dpToPx(
                    resources, 3))
            shadowColor = a.getColor(0, Color.argb(27, 0, 0, 0))
        } finally {
            a.recycle()
        }

        // Parse the attributes for normal color, activated color, and progress
        a = context.obtainStyledAttributes(attrs, Styleables.StyleableIds.StatsView, defStyleAttr, R.style.Widget_MyTheme_StatsView)
        try {
            normalColor = a.getColor(1, Color.GRAY)
            activatedColor = a.getColor(0, Color.BLACK)
            progress = a.getFloat(2, 0f)
        } finally {
            a.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Inset by 1.5 stroke widths; e.g. 100x100 with stroke 3 gives 4.5..95.5, leaving room for
        // the half stroke outside the path plus the shifted, blurred shadow.
        bounds = StatsViewHelper.insetBy(RectF(0f, 0f, w.toFloat(), h.toFloat()), arcPaint.strokeWidth * 1.5f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawShadow(canvas)
        drawProgress(canvas)
    }

    private fun drawBackground(canvas: Canvas) {
        drawArc(canvas, 0f, 360f, normalColor)
    }

    private fun drawShadow(canvas: Canvas) {
        // Saved so the translation does not carry over to drawProgress.
        val save = canvas.save()
        // shift by half the stroke width in x and y
        canvas.translate(arcPaint.strokeWidth / 2, arcPaint.strokeWidth / 2)
        // The filter is cleared straight after so the track and progress arcs stay sharp.
        arcPaint.maskFilter = StatsViewHelper.getBlurFilter()
        drawArc(canvas, -90f, progress * 360, shadowColor)
        arcPaint.maskFilter = null
        canvas.restoreToCount(save)
    }

    private fun drawProgress(canvas: Canvas) {
        // Drawn last, over the shadow, which shows past it by the translation.
        drawArc(canvas, -90f, progress * 360, activatedColor)
    }

    /**
     * Restores the paint's previous colour because one paint serves all three arcs.
     */
    private fun drawArc(canvas: Canvas, startAngle: Float, sweepAngle: Float, arcColor: Int) {
        val oldColor = arcPaint.color
        arcPaint.color = arcColor
        canvas.drawArc(bounds, startAngle, sweepAngle, false, arcPaint)
        arcPaint.color = oldColor
    }
}
