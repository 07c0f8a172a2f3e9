/*
 * Shows the starting screen and forwards its sign-in and get-started clicks to
 * GetStartedPresenter. It also logs an analytics event when a link in the terms text is tapped.
 * The toolbar is shown only when the launching intent sets extra_from_login to true. The activity
 * also supplies shared-element transition options, a non-cancelable progress setting, and error
 * tables that pair ConnectionException with SimpleErrorRenderer and RenderOnlyErrorHandler. The
 * link listener lives on the single LinkClickMovementMethod object, so it is set in onCreate and
 * cleared in onDestroy.
 */
package com.welbelia.vpntunnel.ui.setup

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.View
import android.widget.TextView
import com.welbelia.vpntunnel.LinkClickMovementMethod
import com.welbelia.vpntunnel.analytics.Analytics
import com.welbelia.vpntunnel.analytics.AnalyticsEvent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.domain.exception.ConnectionException
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.ProgressView
import com.welbelia.vpntunnel.presentation.base.error.ErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ErrorRenderer
import com.welbelia.vpntunnel.presentation.base.error.RenderOnlyErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.SimpleErrorRenderer
import com.welbelia.vpntunnel.presentation.setup.GetStartedPresenter
import com.welbelia.vpntunnel.presentation.setup.GetStartedView
import com.welbelia.vpntunnel.ui.extensions.bindClick
import com.welbelia.vpntunnel.ui.extensions.bindView
import com.calrevex.vpntunnel.android.R
import kotlin.reflect.KClass

class GetStartedActivity : BaseActivity<GetStartedPresenter, GetStartedView>(), ProgressView, GetStartedView {

    private val label: View by bindView(R.id.label)
    private val getStarted: View by bindView(R.id.get_started)
    private val toc: TextView by bindView(R.id.term_and_conditions)

    override var progressDialog: ProgressDialog? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_get_started)

        // A missing extra reads as false, so the toolbar is hidden by default; if toolbar is null,
        // the safe call skips the change.
        toolbar?.visibility = if (intent.getBooleanExtra("extra_from_login", false)) View.VISIBLE else View.GONE
        bindClick(R.id.sign_in) { presenter.onSignInClicked() }

        bindClick(R.id.get_started) { presenter.onGetStartedClicked() }
        toc.movementMethod = LinkClickMovementMethod
        // LinkClickMovementMethod is used as one shared object, so this listener applies to every
        // view using it until it is replaced or cleared.
        LinkClickMovementMethod.setOnLinkClickListener { Analytics.track(AnalyticsEvent.TermsLinkClicked) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared listener so no callback registered by this screen stays on the object
        // after the activity is gone.
        LinkClickMovementMethod.setOnLinkClickListener(null)
    }

    override val self: GetStartedView = this

    override fun createComponent(applicationComponent: ApplicationComponent): GetStartedComponent =
        DaggerGetStartedComponent.builder().applicationComponent(applicationComponent).build()

    /**
     * Each read builds new options that pair the label and get-started views with their transition
     * name strings for the scene animation.
     */
    override val transitionOptions: ActivityOptionsCompat
        get() = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
            android.support.v4.util.Pair<View, String>(label, getString(R.string.transition_logo_label)),
            android.support.v4.util.Pair<View, String>(getStarted, getString(R.string.transition_button))
        )

    override val context: Context
        get() = this

    override val progressCancelable: Boolean
        get() = false

    /**
     * Extends the base map, and because of how + works on maps, this ConnectionException entry
     * replaces any base entry for the same key.
     */
    override val errorRenderers: Map<KClass<out Throwable>, ErrorRenderer> =
        super.errorRenderers + mapOf(ConnectionException::class to SimpleErrorRenderer())

    /**
     * Same merge rule as the renderers: the entry here wins over a base entry for
     * ConnectionException.
     */
    override val errorHandlers: Map<KClass<out Throwable>, ErrorHandler> =
        super.errorHandlers + mapOf(ConnectionException::class to RenderOnlyErrorHandler)

    companion object
}
