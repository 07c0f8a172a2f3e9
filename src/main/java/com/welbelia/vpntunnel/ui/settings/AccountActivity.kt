/*
 * Shows the account screen as a vertical list of rows chosen from the current user. onCreate only
 * prepares the RecyclerView; rows appear once bindUser is called with a User, which picks an item
 * set and installs a new adapter each time. Every row is drawn by SwitchRenderer, whose click
 * passes the row's id to performAction, which forwards it to the matching AccountPresenter
 * handler. The activity also keeps the progress dialog handed to it through the ProgressView
 * accessors.
 */
package com.welbelia.vpntunnel.ui.settings

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.domain.user.User
import com.welbelia.vpntunnel.domain.user.UserStatus
import com.welbelia.vpntunnel.presentation.base.ProgressView
import com.welbelia.vpntunnel.presentation.screen.BaseScreenActivity
import com.welbelia.vpntunnel.presentation.screen.Screen
import com.welbelia.vpntunnel.presentation.settings.AccountPresenter
import com.welbelia.vpntunnel.presentation.settings.AccountView
import com.welbelia.vpntunnel.presentation.settings.email.ConfirmEmailView
import com.welbelia.vpntunnel.ui.util.bind
import com.welbelia.vpntunnel.ui.util.dpToPx
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import com.recyclerview.divider.DividerItemDecoration

class AccountActivity : BaseScreenActivity(), ProgressView, ConfirmEmailView,
        AccountView {

    /**
     * Holds whatever dialog is stored through setProgressDialog; this class only keeps it and
     * returns it.
     */
    private var progressDialog: ProgressDialog? = null
    private val contentRecycleView by bind<RecyclerView>(R.id.content)

    override val view: AccountView = this
    override val screenType = Screen.Account

    override fun getProgressDialog(): ProgressDialog? {
        return progressDialog
    }

    override fun setProgressDialog(progressDialog: ProgressDialog?) {
        this.progressDialog = progressDialog
    }

    override val isBackEnabled: Boolean
        get() = true

    override fun asContext(): Context = this

    override fun buildComponent(applicationComponent: ApplicationComponent): AccountActivityComponent =
            DaggerAccountActivityComponent.builder().applicationComponent(applicationComponent).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        contentRecycleView.layoutManager = LinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        // Draws a divider between rows, with 64 dp converted to pixels for the current screen
        // density.
        contentRecycleView.addItemDecoration(
                DividerItemDecoration(
                        this,
                        R.drawable.settings_divider,
                        dpToPx(resources, 64)
                )
        )
    }

    override fun bindUser(user: User) {
        // Only a PAID user with no promo available gets BASIC_ITEMS, which leave out the promo
        // row. Any other user gets FULL_ITEMS, for example a PAID user with isPromoAvailable true
        // or a FREE user.
        val items: List<ItemModel> = when {
            user.status == UserStatus.PAID && !user.isPromoAvailable -> AccountItems.BASIC_ITEMS
            user.isPromoAvailable -> AccountItems.FULL_ITEMS
            else -> AccountItems.FULL_ITEMS
        }
        // Each call builds a new adapter that replaces the old one, so repeated calls never stack
        // rows. The !! throws if a clicked item has a null id.
        val adapter: RVRendererAdapter<ItemModel> = RVRendererAdapter(
                RendererBuilder<ItemModel>(SwitchRenderer { performAction(it.id!!) }),
                ListAdapteeCollection(items))
        contentRecycleView.adapter = adapter
    }

    /**
     * Ids other than the three constants below do nothing.
     */
    private fun performAction(action: Int) {
        when (action) {
            PROFILE -> (presenter as AccountPresenter).onProfileClicked()
            PROMO -> (presenter as AccountPresenter).onPromoClicked()
            EDIT_USER -> (presenter as AccountPresenter).onEditUserClicked()
        }
    }

    /**
     * Row ids shared by the item models and performAction; they must stay distinct for a tap to
     * reach the right handler.
     */
    private companion object {
        const val PROFILE = 1
        const val PROMO = 2
        const val EDIT_USER = 3
    }

    /**
     * Both lists reuse the same model instances, so a row keeps one id and icon whichever set is
     * shown.
     */
    private object AccountItems {
        private val PROFILE_ITEM_MODEL = ItemModel(iconData = ModelIcon.Resource(R.drawable.ic_account),
                titleResId = R.string.account_user_profile,
                id = PROFILE)
        private val PROMO_ITEM_MODEL = ItemModel(iconData = ModelIcon.Resource(R.drawable.ic_phone),
                titleResId = R.string.account_promo,
                id = PROMO)
        private val CHANGE_USER_MODEL = ItemModel(iconData = ModelIcon.Resource(R.drawable.ic_update),
                titleResId = R.string.account_change,
                id = EDIT_USER)

        val FULL_ITEMS = listOf(
                PROFILE_ITEM_MODEL,
                PROMO_ITEM_MODEL,
                CHANGE_USER_MODEL
        )

        internal val BASIC_ITEMS = listOf(
                PROFILE_ITEM_MODEL,
                CHANGE_USER_MODEL
        )
    }
}
