/*
 * Draws a gear bitmap, rotated by gearRotation and stretched to the view size, with a second logo
 * bitmap scaled over it. Both bitmaps load asynchronously through Picasso into targets held in
 * fields. Drawing waits until both have arrived, and whichever arrives second sets up the matrices
 * and invalidates. Later, onSizeChanged and the gearRotation setter rebuild the matrices. When
 * endlessRotate is true, an infinite animator on gearRotation runs while the view is attached to a
 * window, starting in onAttachedToWindow and stopping in onDetachedFromWindow.
 */
package com.welbelia.vpntunnel.ui.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.welbelia.vpntunnel.Styleables
import com.welbelia.vpntunnel.ui.util.BitmapTarget
import com.calrevex.vpntunnel.android.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class GearView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0)
		: View(context, attrs, defStyleAttr) {

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private var gearBitmap: Bitmap? = null
	private var openVpnBitmap: Bitmap? = null
	private val gearMatrix = Matrix()
	private val openVpnMatrix = Matrix()
	/**
	 * Set in the attach and detach callbacks; the rotation setter invalidates, and the
	 * endlessRotate setter starts animating, only while it is true.
	 */
	private var attached = false
	private var rotationAnimator: ObjectAnimator? = null
	// targets are kept in fields so they stay referenced while loading
	private val gearTarget = GearTarget()
	private val openVpnTarget = OpenVpnTarget()

	var gearRotation: Float = 0f
		set(degrees) {
			var degrees = degrees
			// Kotlin's % keeps the sign, so 540 becomes 180 but -90 stays -90.
			degrees = degrees % 360f
			field = degrees

			val gearBitmap = gearBitmap
			// Until the view is sized and the gear has loaded, only the angle is stored;
			// applyScale later builds the matrix from it.
			if (width > 0 && height > 0 && gearBitmap != null) {
				gearMatrix.setRotate(degrees, gearBitmap.width / 2f, gearBitmap.height / 2f)
				gearMatrix.postScale(width / gearBitmap.width.toFloat(), height / gearBitmap.height.toFloat())
			}
			if (attached) {
				postInvalidateOnAnimation()
			}
		}

	var endlessRotate = false
		set(enabled) {
			// Setting the same value again returns early, so a repeated true does not start a
			// second animator.
			if (enabled == field) {
				return
			}
			field = enabled
			when {
				!enabled -> stopRotation()
				// Enabling while detached does nothing here; onAttachedToWindow starts the
				// rotation later.
				attached -> startRotation()
			}
		}

	private inner class GearTarget : BitmapTarget {
		override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
			gearBitmap = bitmap

			val gearBitmap = gearBitmap
			val openVpnBitmap = openVpnBitmap
			if (gearBitmap != null && openVpnBitmap != null) {
				// init scales as view could already have a width and height
				when {
					width > 0 && height > 0 -> {
						gearMatrix.setRotate(gearRotation, width / 2f, height / 2f)
						applyScale(gearBitmap, openVpnBitmap, width, height)
					}
				}

				invalidate()
			}
		}
	}

	private inner class OpenVpnTarget : BitmapTarget {
		override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
			openVpnBitmap = bitmap

			val gearBitmap = gearBitmap
			val openVpnBitmap = openVpnBitmap
			if (gearBitmap != null && openVpnBitmap != null) {
				when {
					width > 0 && height > 0 -> applyScale(gearBitmap, openVpnBitmap, width, height)
				}
				invalidate()
			}
		}
	}

	init {
		if (!isInEditMode) {
			Picasso.with(context).load(R.drawable.ic_logo_gear).into(gearTarget as Target)
			Picasso.with(context).load(R.drawable.ic_logo_openvpn).into(openVpnTarget as Target)
		}
		val array = context.obtainStyledAttributes(attrs, Styleables.StyleableIds.GearView, 0, 0)
		try {
			// attached is still false during construction, so a true attribute only records the
			// flag, and rotation begins on attach.
			endlessRotate = array.getBoolean(0, false)
		} finally {
			array.recycle()
		}
	}

	override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)

		val gearBitmap = gearBitmap
		val openVpnBitmap = openVpnBitmap
		if (gearBitmap != null && openVpnBitmap != null) {
			applyScale(gearBitmap, openVpnBitmap, newWidth, newHeight)
		}
	}

	private fun applyScale(gearBitmap: Bitmap, openVpnBitmap: Bitmap, viewWidth: Int, viewHeight: Int) {
		val width = viewWidth.toFloat()
		val height = viewHeight.toFloat()

		// rotate gear about its centre, then scale it to view size, as the gearRotation setter does
		gearMatrix.setRotate(gearRotation, gearBitmap.width / 2f, gearBitmap.height / 2f)
		// For example, a 200x200 bitmap in a 100x50 view is scaled by 0.5 horizontally and 0.25
		// vertically, so the aspect ratio is not kept.
		gearMatrix.postScale(width / gearBitmap.width, height / gearBitmap.height)

		// scale OpenVPN always to view size as it is not rotated and should fit the gear view
		openVpnMatrix.setScale(width / openVpnBitmap.width, height / openVpnBitmap.height)
	}

	override fun onDraw(canvas: Canvas) {
		val gearBitmap = gearBitmap
		val openVpnBitmap = openVpnBitmap
		if (gearBitmap != null && openVpnBitmap != null) {
			// gear first, OpenVPN second
			canvas.drawBitmap(gearBitmap, gearMatrix, paint)
			// Drawn second, so it sits on top of the gear.
			canvas.drawBitmap(openVpnBitmap, openVpnMatrix, paint)
		}
	}

	private fun startRotation() {
		// Runs from 180 to 540 over 4 s. The setter wraps the angle, so one turn passes 180 to 360
		// and then 0 to 180 before restarting at 180.
		val animator = ObjectAnimator.ofFloat(this, "gearRotation", 180f, 180f + 360f)
		animator.duration = 4000
		animator.interpolator = LinearInterpolator()
		animator.repeatMode = ValueAnimator.RESTART
		animator.repeatCount = ValueAnimator.INFINITE
		animator.start()

		rotationAnimator = animator
	}

	private fun stopRotation() {
		val animator = rotationAnimator
		animator?.cancel()

		rotationAnimator = null
	}


	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		attached = true

		if (isInEditMode) {
			// no animations in edit mode
			return
		}

		val enabled = endlessRotate
		when {
			enabled -> startRotation()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		attached = false

		if (isInEditMode) {
			// no animations in edit mode
			return
		}

		// endlessRotate stays true, so reattaching restarts the rotation from 180 degrees.
		stopRotation()
	}
}
