/*
 * Shows the support screen with two settings-style rows, conversations and FAQ. Each row is built
 * by inflating item_settings into its FrameLayout and wrapping it in a SettingsItem, whose title
 * and icon are then filled in. Taps on either container are sent to the attached presenter, cast
 * to SupportPresenter. The activity identifies itself as Screen.Support, reports up navigation as
 * enabled and builds its dependency component from the application component through
 * SupportComponentBuilder.
 */
package com.welbelia.vpntunnel.ui.support

import android.os.Bundle
import android.widget.FrameLayout
import com.calrevex.vpntunnel.android.R
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.mvp.base.ActivityPresenter
import com.welbelia.vpntunnel.mvp.navigation.BaseActivity
import com.welbelia.vpntunnel.mvp.navigation.Screen
import com.welbelia.vpntunnel.mvp.support.SupportPresenter
import com.welbelia.vpntunnel.mvp.support.SupportView
import com.welbelia.vpntunnel.ui.util.ClickBinder
import com.welbelia.vpntunnel.ui.util.view
import com.welbelia.vpntunnel.ui.widget.SettingsItem

class SupportActivity : BaseActivity(), SupportView {

	override val screen = Screen.Support

	private val supportView: SupportView = this

	private val conversationsContainer by view<FrameLayout>(R.id.support_item_conversations)
	private val faqContainer by view<FrameLayout>(R.id.support_item_faq)



	override fun buildActivityComponent(applicationComponent: ApplicationComponent): ActivityComponent
		= buildComponent(applicationComponent) as ActivityComponent

	/**
	 * getPresenter returns this activity, reached through getSupportView and cast to
	 * ActivityPresenter.
	 */
	override fun getPresenter(): ActivityPresenter = getSupportView() as ActivityPresenter

	protected fun getSupportView(): SupportView = supportView


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)


		setContentView(R.layout.activity_support)

		// With attachToRoot set to true, inflate returns the container it attached to, so
		// SettingsItem is handed the FrameLayout that now holds the row, not the row's own root.
		val conversationsItem = layoutInflater.inflate(R.layout.item_settings, conversationsContainer, true)
		val conversationsSettings = SettingsItem(conversationsItem, R.layout.decoration_settings_arrow)
		val faqItem = layoutInflater.inflate(R.layout.item_settings, faqContainer, true)
		val faqSettings = SettingsItem(faqItem, R.layout.decoration_settings_arrow)

		conversationsSettings.titleView.text = getString(R.string.support_conversations)
		faqSettings.titleView.text = getString(R.string.support_faq)

		conversationsSettings.iconView.setImageResource(R.drawable.ic_chat)
		faqSettings.iconView.setImageResource(R.drawable.ic_faq)

		// Clicks are bound to the container ids, the same views held by conversationsContainer and
		// faqContainer, and the presenter is cast at tap time rather than at bind time.
		ClickBinder.bind(this, R.id.support_item_conversations) { (attachedPresenter as SupportPresenter).onConversationsClicked() }
		ClickBinder.bind(this, R.id.support_item_faq)           { (attachedPresenter as SupportPresenter).onFaqClicked() }
	}

	protected fun buildComponent(applicationComponent: ApplicationComponent): SupportComponent {
		return SupportComponentBuilder.builder()
			.applicationComponent(applicationComponent)
			.build()
	}

	override val hasUpNavigation get() = true
}
