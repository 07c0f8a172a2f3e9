/*
 * Shows a list of rewards and an invite-a-friend dialog, and is driven by the presenter through
 * the RewardsView calls showRewards, hideContent, showInviteDialog and showMessage. Tapping a
 * reward row is passed on to presenter.onRewardSelected, and the dialog's Invite button sends the
 * typed email to presenter.inviteFriend. Whether the dialog is visible is kept in a flag that the
 * dialog's show and dismiss listeners update. onSaveInstanceState stores that flag, and onCreate
 * reads it back to reopen the dialog after the activity is recreated.
 */
package com.welbelia.vpntunnel.ui.reward

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.welbelia.vpntunnel.analytics.Analytics
import com.welbelia.vpntunnel.analytics.AnalyticsEvent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.model.reward.Reward
import com.welbelia.vpntunnel.presentation.account.email.ConfirmEmailView
import com.welbelia.vpntunnel.presentation.activity.BaseActivity
import com.welbelia.vpntunnel.presentation.activity.Screen
import com.welbelia.vpntunnel.presentation.base.LoadingView
import com.welbelia.vpntunnel.presentation.rewards.RewardsView
import com.welbelia.vpntunnel.presentation.rewards.RewardsViewPresenter
import com.welbelia.vpntunnel.ui.util.TextWatcherAdapter
import com.welbelia.vpntunnel.ui.util.bindView
import com.welbelia.vpntunnel.ui.util.dpToPx
import com.welbelia.vpntunnel.ui.util.setItems
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import com.recyclerview.divider.DividerItemDecoration

class RewardsActivity : BaseActivity<RewardsViewPresenter, RewardsView>(), LoadingView, RewardsView, ConfirmEmailView {

    /**
     * True only while an invite dialog is on screen, because the show listener sets it and the
     * dismiss listener clears it.
     */
    private var inviteDialogShown = false

    // The last invite dialog made; onDestroy dismisses it so its window does not outlive the screen.
    private var inviteDialog: AlertDialog? = null

    override val screen = Screen.Rewards

    override val mvpView: RewardsView = this

    /**
     * The Dagger-generated builder is given only the application component.
     */
    override fun createComponent(applicationComponent: ApplicationComponent): RewardsComponent {
        return DaggerRewardsComponent.builder()
                .applicationComponent(applicationComponent)
                .build()
    }

    override val progressBar: View by bindView(R.id.loading)

    override fun hideContent() {
        content.visibility = View.GONE
    }

    /**
     * setItems replaces the adapter's rows with data, then the list that hideContent hid is made
     * visible again.
     */
    override fun showRewards(data: List<Reward>) {
        adapter.setItems(data)
        content.visibility = View.VISIBLE
    }

    /**
     * Each call builds a new dialog and overwrites inviteDialog, so only the latest one is
     * dismissed in onDestroy.
     */
    override fun showInviteDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Enter Your Friend's Email")

        val dialogView = layoutInflater.inflate(R.layout.dialog_invite_friend, null, false)
        val emailInput = dialogView.findViewById<EditText>(R.id.friend_email)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setPositiveButton("Invite", { dialog, _ ->
            presenter.inviteFriend(emailInput.text.toString())
            dialog.dismiss()
        })
        dialogBuilder.setNegativeButton(android.R.string.cancel, { dialog, _ ->
            dialog.dismiss()
        })
        val dialog = dialogBuilder.create()
        inviteDialog = dialog
        dialog.setOnShowListener {
            Analytics.track(AnalyticsEvent.VIEW_CONFIRM_INVITE)
            inviteDialogShown = true

            // The dialog's buttons can only be fetched once it is shown, so the Invite button is
            // disabled here. It stays disabled until the text watcher sees input that is not
            // blank.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        }
        dialog.setOnDismissListener {
            Analytics.track(AnalyticsEvent.CLOSE_CONFIRM_INVITE)
            inviteDialogShown = false
        }
        emailInput.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                // isNotBlank treats whitespace as empty, so "  " keeps Invite disabled and "a"
                // enables it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = s.isNotBlank()
            }
        })
        // Showing the dialog fires the show listener, which logs the view event and sets
        // inviteDialogShown.
        dialog.show()

    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewards)

        content.adapter = adapter
        content.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The divider is drawn from settings_divider, and 64dp is converted to pixels for the
        // current screen density.
        content.addItemDecoration(DividerItemDecoration(this,
                R.drawable.settings_divider, resources.dpToPx(64)))

        // Reopens the invite dialog if it was visible before the activity was recreated.
        inviteDialogShown = savedInstanceState?.getBoolean(KEY_INVITE_DIALOG_SHOWN) ?: false
        // A missing bundle or key gives false, so a fresh start never opens the dialog.
        if (inviteDialogShown) showInviteDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_INVITE_DIALOG_SHOWN, inviteDialogShown)
    }

    override fun onDestroy() {
        // The state was saved before this, so a recreated screen still reopens the dialog.
        inviteDialog?.dismiss()
        // Dismissing here also fires the dismiss listener, which logs CLOSE_CONFIRM_INVITE and
        // clears the flag.
        super.onDestroy()
    }

    override fun hasBackButton(): Boolean {
        return true
    }

    private val content: RecyclerView by bindView(R.id.content)

    /**
     * Built lazily on first use in onCreate, with one renderer whose click callback hands the
     * tapped reward to the presenter.
     */
    private val adapter by lazy {
        RVRendererAdapter(RendererBuilder(RewardRenderer { reward ->
            presenter.onRewardSelected(reward)
        }))
    }

    companion object {
        private const val KEY_INVITE_DIALOG_SHOWN = "is_invite_dialog_shown"
    }
}
