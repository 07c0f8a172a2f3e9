/*
 * Shows the user's account details and forwards taps on each detail row to AccountEditPresenter.
 * onCreate wires the four clickable rows to presenter handlers. The presenter fills in the values
 * through the AccountEditView setters, which only write text into the bound views.
 */
package com.welbelia.vpntunnel.ui.settings

import android.os.Bundle
import android.widget.TextView
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.domain.user.UserStatus
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.settings.AccountEditPresenter
import com.welbelia.vpntunnel.presentation.settings.AccountEditView
import com.welbelia.vpntunnel.ui.util.bind
import com.welbelia.vpntunnel.ui.util.bindClick
import com.calrevex.vpntunnel.android.R

class AccountEditActivity : BaseActivity(), AccountEditView {

    private val passwordTV by bind<TextView>(R.id.password_value)
    private val emailTV by bind<TextView>(R.id.email_value)
    private val userNameTV by bind<TextView>(R.id.username_value)
    private val subType by bind<TextView>(R.id.subscription_value)
    override val view: AccountEditView = this

    override fun buildComponent(applicationComponent: ApplicationComponent)
            : ActivityComponent<AccountEditPresenter, AccountEditView> {
        return DaggerAccountEditActivityComponent.builder().applicationComponent(applicationComponent).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_edit)
        // Each handler casts presenter to AccountEditPresenter at click time, so a presenter of
        // any other type throws ClassCastException on the first tap.
        bindClick(R.id.email_item) { (presenter as AccountEditPresenter).onEmailClicked() }
        bindClick(R.id.password_item) { (presenter as AccountEditPresenter).onPasswordClicked() }
        bindClick(R.id.username_item) { (presenter as AccountEditPresenter).onUserNameClicked() }
        bindClick(R.id.change_subscription_item) { (presenter as AccountEditPresenter).onChangeSubscriptionClicked() }
    }

    override fun setUserName(userName: String) {
        userNameTV.text = userName
    }

    override fun setPassword(password: String) {
        // Masks every character of the password.
        passwordTV.text = password.replace(Regex("."), "*")
    }

    /**
     * The email may be null and is handed to the TextView as is.
     */
    override fun setEmail(email: String?) {
        emailTV.text = email
    }

    override fun setSubscriptionStatus(status: UserStatus) {
        subType.setText(getStatusStringRes(status))
    }

    /**
     * As an expression, this when must cover every UserStatus value, so adding a status stops
     * compilation here until it is given a string.
     */
    private fun getStatusStringRes(status: UserStatus) = when (status) {
        UserStatus.EXPIRED -> R.string.user_status_expired
        UserStatus.PAID -> R.string.user_status_paid
        UserStatus.FREE -> R.string.user_status_free
    }
}
