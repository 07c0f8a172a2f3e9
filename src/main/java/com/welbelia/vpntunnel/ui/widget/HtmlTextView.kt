/*
 * Parses text passed through setText as HTML with Html.fromHtml and stores the result as spannable
 * text.
 */
package com.welbelia.vpntunnel.ui.widget

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView

/**
 * A [TextView] that may set text from html.
 */
class HtmlTextView @JvmOverloads constructor(
		context: Context?,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0)
		: TextView(context, attrs, defStyleAttr) {

	override fun setText(text: CharSequence?, type: BufferType?) {
		// Null stays null, and any requested buffer type is replaced by SPANNABLE.
		val spanned = if (text != null) Html.fromHtml(text.toString()) else null
		super.setText(spanned, BufferType.SPANNABLE)
	}
}
