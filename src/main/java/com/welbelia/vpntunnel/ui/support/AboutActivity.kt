/*
 * Shows the about layout and forwards taps on the privacy, terms, feedback and website buttons to
 * the attached presenter, cast to AboutPresenter. It implements AboutView, whose showVersion
 * callback fills the version label. The dependency component is built through
 * AboutComponentBuilder from the application component.
 */
package com.welbelia.vpntunnel.ui.support

import android.os.Bundle
import android.widget.TextView
import com.calrevex.vpntunnel.android.R
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.mvp.base.ActivityPresenter
import com.welbelia.vpntunnel.mvp.base.BaseActivity
import com.welbelia.vpntunnel.mvp.support.AboutPresenter
import com.welbelia.vpntunnel.mvp.support.AboutView
import com.welbelia.vpntunnel.ui.util.ClickBinder
import com.welbelia.vpntunnel.ui.util.view

class AboutActivity : BaseActivity(), AboutView {

	private val aboutView: AboutView = this
	private val versionText by view<TextView>(R.id.about_version)

	override fun buildActivityComponent(applicationComponent: ApplicationComponent): ActivityComponent
		= buildComponent(applicationComponent) as ActivityComponent

	/**
	 * getPresenter returns this activity itself, reached through getAboutView and cast to
	 * ActivityPresenter.
	 */
	override fun getPresenter(): ActivityPresenter = getAboutView() as ActivityPresenter

	protected fun getAboutView(): AboutView = aboutView



	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)


		setContentView(R.layout.activity_about)

		// Each lambda reads attachedPresenter and casts it when the button is tapped, not when it
		// is bound, so the presenter only has to be attached by the time of the tap.
		ClickBinder.bind(this, R.id.about_btn_privacy)  { (attachedPresenter as AboutPresenter).onPrivacyClicked() }
		ClickBinder.bind(this, R.id.about_btn_terms)    { (attachedPresenter as AboutPresenter).onTermsClicked() }
		ClickBinder.bind(this, R.id.about_feedback)     { (attachedPresenter as AboutPresenter).onFeedbackClicked() }
		ClickBinder.bind(this, R.id.about_website)      { (attachedPresenter as AboutPresenter).onWebsiteClicked() }
	}

	protected fun buildComponent(applicationComponent: ApplicationComponent): AboutComponent {
		return AboutComponentBuilder.builder()
			.applicationComponent(applicationComponent)
			.build()
	}




	/**
	 * The version name is inserted into the about_version_name format string, so the surrounding
	 * wording comes from resources.
	 */
	override fun showVersion(versionName: String) {
		versionText.text = getString(R.string.about_version_name, versionName)
	}
}
