package com.welbelia.vpntunnel.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.welbelia.vpntunnel.Styleables
import com.squareup.picasso.Picasso

/**
 * An [ImageView] that loads its image asynchronously by specifying a resource id.
 */
class AutoImageView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0)
		: ImageView(context, attrs, defStyleAttr) {

	init {
		val array = context.obtainStyledAttributes(attrs, Styleables.StyleableIds.AutoImageView, 0, 0)
		try {
			// 0 means the attribute is absent; loadImage then does nothing.
			val resId = array.getResourceId(0, 0)
			loadImage(resId)
		} finally {
			array.recycle()
		}
	}

	private fun loadImage(resId: Int) {
		if (resId == 0) {
			return
		}
		if (isInEditMode) {
			// edit mode sets the resource directly instead of loading it through Picasso
			setImageResource(resId)
		} else {
			// Picasso loads asynchronously, so the image appears only after construction has
			// returned.
			Picasso.with(context).load(resId).into(this)
		}
	}
}
