/*
 * Shows the settings list and turns taps and presenter requests into presenter calls and dialogs.
 * The presenter pushes rows through showItems into one lazily built adapter. Each row's id picks
 * its renderer and, on click, selects the SettingsPresenter handler in performAction. The network
 * choice goes through a single-choice dialog whose OK button sends the picked NetworkType back,
 * while showError and showProtocols open simple dialogs.
 */
package com.welbelia.vpntunnel.ui.settings

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.domain.network.NetworkType
import com.welbelia.vpntunnel.presentation.screen.BaseScreenActivity
import com.welbelia.vpntunnel.presentation.screen.Screen
import com.welbelia.vpntunnel.presentation.settings.SettingsPresenter
import com.welbelia.vpntunnel.presentation.settings.SettingsView
import com.welbelia.vpntunnel.ui.util.bind
import com.welbelia.vpntunnel.ui.util.dpToPx
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import com.recyclerview.divider.DividerItemDecoration

class SettingsActivity : BaseScreenActivity(), SettingsView {
    override val screenType = Screen.Settings
    private val contentRecycleView by bind<RecyclerView>(R.id.content)
    override val view: SettingsView = this
    override val isBackEnabled: Boolean
        get() = true
    /**
     * Built on first use, which is the assignment in onCreate; later showItems calls reuse this
     * instance. Both renderers share one click callback that sends the row id to performAction.
     */
    private val adapter by lazy {
        RVRendererAdapter<ItemModel>(
                object : RendererBuilder<ItemModel>(listOf<ItemRenderer<out ItemModel>>(
                        SwitchRenderer({ performAction(it.id!!) }),
                        ActionRenderer({ performAction(it.id!!) })
                )) {
                    // Picks the renderer for each settings item id.
                    override fun getPrototypeClass(content: ItemModel): Class<out ItemRenderer<out ItemModel>> =
                            when (content.id!!) {
                                // The id decides the row type: EditUser, Network, Protocol and
                                // ChangeDNS use SwitchRenderer, and the rest use ActionRenderer.
                                // Any other id throws IllegalArgumentException when the adapter
                                // asks for that row, and a null id throws from the !!.
                                EditUser -> SwitchRenderer::class.java
                                Promo -> ActionRenderer::class.java
                                Profile -> ActionRenderer::class.java
                                Network -> SwitchRenderer::class.java
                                AlwaysOn -> ActionRenderer::class.java
                                Protocol -> SwitchRenderer::class.java
                                ChangeDNS -> SwitchRenderer::class.java
                                else -> throw IllegalArgumentException("invalid content id " + content.id)
                            }
                },
                ListAdapteeCollection<ItemModel>()
        )
    }

    override fun buildComponent(applicationComponent: ApplicationComponent): SettingsActivityComponent {
        return SettingsComponentBuilder.builder().applicationComponent(applicationComponent).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        contentRecycleView.layoutManager = LinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        contentRecycleView.addItemDecoration(DividerItemDecoration(this, R.drawable.settings_divider,
                dpToPx(resources, 64)))
        contentRecycleView.adapter = adapter
    }

    /**
     * Unknown ids fall through silently here, unlike getPrototypeClass, which throws on them.
     */
    private fun performAction(action: Int) {
        when (action) {
            EditUser -> (presenter as SettingsPresenter).onEditUserClicked()
            Promo -> (presenter as SettingsPresenter).onPromoClicked()
            Profile -> (presenter as SettingsPresenter).onProfileClicked()
            Network -> (presenter as SettingsPresenter).onNetworkClicked()
            AlwaysOn -> (presenter as SettingsPresenter).onAlwaysOnClicked()
            Protocol -> (presenter as SettingsPresenter).onProtocolClicked()
            ChangeDNS -> (presenter as SettingsPresenter).onChangeDnsClicked()
        }
    }

    /**
     * Replaces the whole list by clearing it, adding the new items and refreshing everything, so
     * an empty list leaves the screen blank.
     */
    override fun showItems(items: List<ItemModel>) {
        adapter.clear()
        adapter.addAll(items)
        adapter.notifyDataSetChanged()
    }

    override fun showNetworkDialog(networkType: Int) {
        val builder = AlertDialog.Builder(this, R.style.MyTheme_Dialog)
        builder.setTitle(R.string.settings_network_dialog_title)
        // The one-element array acts as a mutable holder that the click listener can write to. A
        // networkType of -1 leaves no radio button checked but still starts the choice at 0, so
        // pressing OK without tapping sends NetworkType.fromPosition(0).
        val selected = intArrayOf(maxOf(networkType, 0))
        builder.setSingleChoiceItems(R.array.settings_network_types, networkType) { _, which -> selected[0] = which }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        // Only OK applies the choice; Cancel dismisses the dialog without telling the presenter.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            (presenter as SettingsPresenter).setNetworkType(NetworkType.fromPosition(selected[0]))
            dialog.dismiss()
        }
        builder.show()
    }

    override fun showError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.error_general_title)
        builder.setMessage(R.string.settings_error_change_settings_active_connection)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    override fun showProtocols() {
        val dialog = ProtocolsDialog()
        dialog.show(supportFragmentManager.beginTransaction(), "protocols")
    }

    /**
     * These ids are public and numbered differently from AccountActivity's private ones, so an id
     * means something only within the screen that defines it. ItemModels passed to showItems must
     * use these values.
     */
    companion object {
        const val EditUser = 1
        const val Promo = 2
        const val Profile = 3
        const val Network = 4
        const val AlwaysOn = 5
        const val Protocol = 6
        const val ChangeDNS = 7
    }
}
