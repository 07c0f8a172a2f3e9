/*
 * Screen shown while the confirmation link that launched it is checked; it only sets the layout
 * and title, and the checking belongs to ConfirmationPresenter, which this activity's component
 * supplies with the link's URI.
 */
package com.welbelia.vpntunnel.ui.settings.flow

import android.os.Bundle
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.module.flow.ConfirmationModule
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.settings.ConfirmationPresenter
import com.welbelia.vpntunnel.presentation.settings.ConfirmationView
import com.calrevex.vpntunnel.android.R

class ConfirmationLinkCheckActivity : BaseActivity<ConfirmationPresenter, ConfirmationView>(), ConfirmationView {

    override fun presenter(): ConfirmationView =
            presenterView()

    protected fun presenterView(): ConfirmationView =
            this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation_link_check)

        setTitle(R.string.flow_checking)
    }

    override fun createComponent(applicationComponent: ApplicationComponent): ActivityComponent<ConfirmationPresenter, ConfirmationView> {
        // requireNotNull throws IllegalArgumentException when the activity is started without a
        // data URI, so building the component fails for such launches.
        val data = requireNotNull(intent.data)
        return DaggerConfirmationLinkCheckComponent.builder()
                .applicationComponent(applicationComponent)
                .confirmationModule(ConfirmationModule(data, 2))
                .build()
    }

    /**
     * Tells BaseActivity that this screen offers no back navigation while the check runs.
     */
    override fun hasBackNavigation(): Boolean {
        return false
    }
}
