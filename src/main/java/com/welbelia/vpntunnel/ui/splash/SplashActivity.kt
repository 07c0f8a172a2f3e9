/*
 * Shows the splash layout and turns its GearView logo through one full revolution by animating the
 * gearRotation property from 0 to 360 degrees over 800 ms at a constant rate. The animator is kept
 * in a field so onDestroy can cancel it. The dependency component comes from
 * SplashComponentBuilder fed with the application component. The logo is offered as a shared
 * element for scene transitions, though isTransitionEnabled reports false.
 */
package com.welbelia.vpntunnel.ui.splash

import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.view.View
import android.view.animation.LinearInterpolator
import com.calrevex.vpntunnel.android.R
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.mvp.base.ActivityPresenter
import com.welbelia.vpntunnel.mvp.base.BaseActivity
import com.welbelia.vpntunnel.mvp.splash.HasComponent
import com.welbelia.vpntunnel.ui.util.view
import com.welbelia.vpntunnel.ui.widget.GearView

class SplashActivity : BaseActivity(), HasComponent {

	private val logo by view<GearView>(R.id.logo)
	private var animator: ObjectAnimator? = null

	protected val component: HasComponent = this



	override fun buildActivityComponent(applicationComponent: ApplicationComponent): ActivityComponent
		= buildComponent(applicationComponent) as ActivityComponent

	override fun getPresenter(): ActivityPresenter = component as ActivityPresenter



	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)


		setContentView(R.layout.activity_splash)

		// ObjectAnimator finds GearView's gearRotation setter by name; that setter reduces the
		// value modulo 360, so the final 360 is stored as 0.
		val animator = ObjectAnimator.ofFloat(logo, "gearRotation", 0f, 360f)
		animator.duration = 800
		animator.interpolator = LinearInterpolator()
		animator.start()

		this.animator = animator
	}

	override fun onDestroy() {
		super.onDestroy()

		// Cancelling stops the animator from driving the logo if the activity is destroyed before
		// the 800 ms run ends; the safe call covers a null field.
		animator?.cancel()
	}

	protected fun buildComponent(applicationComponent: ApplicationComponent): SplashComponent {
		return SplashComponentBuilder.builder()
			.applicationComponent(applicationComponent)
			.build()
	}

	override fun getTransitionOptions(): ActivityOptionsCompat =
		ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair<View, String>(logo, getString(R.string.transition_logo)))

	override val isTransitionEnabled get() = false

	companion object;
}
