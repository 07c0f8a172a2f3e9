/*
 * Shows the installed apps as a toggle list, plus a menu switch bound to the presenter's allowAll
 * flag. The activity is the presenter's view. Item toggles and switch changes go to
 * AllowedAppsPresenter, and the presenter pushes state back through showApps. The adapter is set
 * up in onCreate. The switch exists only after onCreateOptionsMenu, so a showApps call made
 * earlier just fills the list, and the switch later reads presenter.allowAll itself.
 */
package com.welbelia.vpntunnel.ui.settings.apps

import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.Menu
import com.d.a.b_2
import com.d.a.e_2
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.settings.apps.AllowedAppsPresenter
import com.welbelia.vpntunnel.presentation.settings.apps.AllowedAppsView
import com.welbelia.vpntunnel.ui.util.bindView
import com.calrevex.vpntunnel.android.R

class AllowedAppsActivity : BaseActivity<AllowedAppsPresenter, AllowedAppsView>(), AllowedAppsView {

    override fun presenter(): AllowedAppsView =
            presenterView()

    protected fun presenterView(): AllowedAppsView =
            this

    private val allowedAppsList: RecyclerView by bindView(R.id.allowed_apps_list)

    /**
     * Null until the options menu is inflated, which happens after onCreate.
     */
    private var allowAllSwitch: SwitchCompat? = null

    private lateinit var adapter: AllowedAppsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allowed_apps)

        // Every toggle from an AppItemDelegate row is routed through onAppToggled to the
        // presenter.
        adapter = AllowedAppsAdapter(e_2(AppItemDelegate { onAppToggled(it) }), b_2())
        allowedAppsList.adapter = adapter
        allowedAppsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_allowed_apps, menu)

        val allowAllItem = menu.findItem(R.id.action_allow_all)

        val actionSwitch = MenuItemCompat.getActionView(allowAllItem) as SwitchCompat
        // The state is set before the listener is attached, so this first value is not written
        // back to the presenter.
        actionSwitch.isChecked = presenter.allowAll
        actionSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.allowAll = isChecked }
        allowAllSwitch = actionSwitch

        return true
    }

    private fun onAppToggled(app: AppItem) {
        presenter.onAppToggled(app)
    }

    override fun showApps(apps: MutableCollection<AppItem>, allowAll: Boolean) {
        // The adapter's contents are fully replaced and then fully redrawn.
        adapter.clear()
        adapter.addAll(apps)
        adapter.notifyDataSetChanged()

        // The listener is detached while isChecked is set, so this programmatic change is not
        // echoed back into presenter.allowAll. It is then reattached.
        allowAllSwitch?.setOnCheckedChangeListener(null)
        allowAllSwitch?.isChecked = allowAll
        allowAllSwitch?.setOnCheckedChangeListener { _, isChecked -> presenter.allowAll = isChecked }
    }

    override fun createComponent(applicationComponent: ApplicationComponent): ActivityComponent<AllowedAppsPresenter, AllowedAppsView> =
            DaggerAllowedAppsActivityComponent.builder()
                    .applicationComponent(applicationComponent)
                    .build()
}
