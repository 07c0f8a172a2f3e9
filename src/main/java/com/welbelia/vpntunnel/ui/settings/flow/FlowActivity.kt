/*
 * Hosts a multi-step settings flow. createComponent builds a FlowComponent from the intent's type,
 * manualLaunch flag, code and data URI, and the presenter then drives the screen through showTitle
 * and show. Each step is a Showable placed into R.id.content with the fragment manager. Steps
 * reach the shared component through FlowHost.flowComponent. Back presses walk the fragment back
 * stack until one entry is left.
 */
package com.welbelia.vpntunnel.ui.settings.flow

import android.content.Intent
import android.os.Bundle
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.component.flow.DaggerFlowComponent
import com.welbelia.vpntunnel.di.component.flow.FlowComponent
import com.welbelia.vpntunnel.di.module.flow.FlowModule
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.settings.flow.FlowIntents
import com.welbelia.vpntunnel.presentation.settings.flow.FlowPresenter
import com.welbelia.vpntunnel.presentation.settings.flow.FlowView
import com.calrevex.vpntunnel.android.R

class FlowActivity : BaseActivity<FlowPresenter, FlowView>(), FlowView, FlowHost {

    override fun presenter(): FlowView =
            presenterView()

    protected fun presenterView(): FlowView =
            this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow)
    }

    override fun onBackPressed() {
        // With one entry or none, popping would leave the container empty, so the activity
        // finishes instead. With 3 entries, a pop leaves 2.
        if (supportFragmentManager.backStackEntryCount <= 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Returns true for every intent without acting on it.
     */
    override fun handleIntent(intent: Intent): Boolean {
        return true
    }

    override fun showTitle(type: Int) {
        // Types 4 and 16 share the change-password title, so type 16 yields flow_change_password.
        // Any unlisted type, such as 3, throws.
        setTitle(getString(when (type) {
            8 -> R.string.flow_change_username
            4, 16 -> R.string.flow_change_password
            2 -> R.string.flow_change_email
            1 -> R.string.flow_confirm_email

            else -> throw IllegalArgumentException("bad type $type")
        }))
    }

    override fun show(showable: Showable) {
        showable.show(supportFragmentManager, R.id.content)
    }

    /**
     * Casts componentInternal to FlowComponent, throwing ClassCastException if it holds anything
     * else.
     */
    override fun flowComponent(): FlowComponent =
            componentInternal as FlowComponent

    /**
     * Unlike ConfirmationLinkCheckActivity, the data URI is passed through even when it is null.
     */
    override fun createComponent(applicationComponent: ApplicationComponent): ActivityComponent<FlowPresenter, FlowView> =
            DaggerFlowComponent.builder()
                    .flowModule(FlowModule(
                            type = FlowIntents.getType(intent),
                            manualLaunch = FlowIntents.getManualLaunch(intent),
                            code = FlowIntents.getCode(intent),
                            data = intent.data))
                    .applicationComponent(applicationComponent)
                    .build()
}
