/*
 * Hosts the password protection flow. The presenter passes Showable items to show(), and each item
 * places itself into the R.id.content container through the support fragment manager. Back presses
 * walk that fragment back stack and close the activity at the first entry. The Dagger component is
 * built from the application component plus a new PasswordProtectionModule, and component()
 * returns it to callers of the provider interface.
 */
package com.welbelia.vpntunnel.ui.settings.passwordprotection

import android.os.Bundle
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.component.passwordprotection.DaggerPasswordProtectionComponent
import com.welbelia.vpntunnel.di.component.passwordprotection.PasswordProtectionComponent
import com.welbelia.vpntunnel.di.module.passwordprotection.PasswordProtectionModule
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.passwordprotection.PasswordProtectionPresenter
import com.welbelia.vpntunnel.presentation.passwordprotection.PasswordProtectionView
import com.welbelia.vpntunnel.presentation.passwordprotection.component.PasswordProtectionComponentProvider
import com.welbelia.vpntunnel.ui.settings.flow.Showable
import com.calrevex.vpntunnel.android.R

class PasswordProtectionActivity : BaseActivity<PasswordProtectionPresenter, PasswordProtectionView>(),
        PasswordProtectionComponentProvider, PasswordProtectionView {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_password_protection)
    }

    override fun show(showable: Showable) {
        showable.show(supportFragmentManager, R.id.content)
    }

    // Closes the screen once only the first fragment is left on the back stack
    override fun onBackPressed() {
        // With 2 entries a back press pops to 1, and the next press sees 1 and finishes, so the
        // first fragment is never popped off into an empty container.
        if (supportFragmentManager.backStackEntryCount <= 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override val self: PasswordProtectionView = this

    /**
     * A fresh PasswordProtectionModule is passed on each call, so no module state is shared
     * between builds.
     */
    override fun createComponent(applicationComponent: ApplicationComponent): PasswordProtectionComponent {
        return DaggerPasswordProtectionComponent.builder()
            .applicationComponent(applicationComponent)
            .passwordProtectionModule(PasswordProtectionModule())
            .build()
    }

    override fun component(): PasswordProtectionComponent {
        // Casts the component held by the base class and throws ClassCastException if it is not a
        // PasswordProtectionComponent.
        return presenterComponent as PasswordProtectionComponent
    }
}
