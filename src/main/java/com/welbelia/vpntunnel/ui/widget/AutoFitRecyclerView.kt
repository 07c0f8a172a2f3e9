/*
 * Keeps its own GridLayoutManager and, after each measure, sets the span count to how many columns
 * of the declared android:columnWidth fit in the measured width.
 */
package com.welbelia.vpntunnel.ui.widget

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * A custom [RecyclerView] that adjusts its column count to its measured width.
 */
class AutoFitRecyclerView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0)
		: RecyclerView(context, attrs, defStyleAttr) {

	private val columnWidth: Int
	private val gridLayoutManager: GridLayoutManager

	init {
		if (attrs != null) {
			val array = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth))

			// Index 0 is the only attribute requested; -1 marks a missing width, which leaves the
			// grid at its initial single column.
			columnWidth = array.getDimensionPixelSize(0, -1)

			array.recycle()
		} else {
			columnWidth = -1
		}

		gridLayoutManager = GridLayoutManager(getContext(), 1)
		setLayoutManager(gridLayoutManager)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)


		if (columnWidth > 0) {
			// For example, 1080 px over 300 px columns gives 3; a 200 px width gives 0, which is
			// raised to 1.
			gridLayoutManager.spanCount = Math.max(1, measuredWidth / columnWidth)
		}
	}
}
