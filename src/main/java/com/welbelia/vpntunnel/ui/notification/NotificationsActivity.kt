/*
 * Shows the user's notifications in a pull-to-refresh list and passes user actions to the
 * presenter. The presenter sends state back through the view methods: setRefreshing drives the
 * spinner, and showNotifications hands a new list to the adapter. Pull-to-refresh, taps on new
 * notifications and the mark-all menu item each call into the presenter. The Dagger component
 * built from the application component supplies that presenter.
 */
package com.welbelia.vpntunnel.ui.notification

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.notifications.NotificationsPresenter
import com.welbelia.vpntunnel.presentation.notifications.NotificationsView
import com.welbelia.vpntunnel.presentation.notifications.model.AnyNotification
import com.welbelia.vpntunnel.ui.util.DiffRVRendererAdapter
import com.welbelia.vpntunnel.ui.util.bindView
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RendererBuilder

class NotificationsActivity : BaseActivity<NotificationsPresenter, NotificationsView>(), NotificationsView {

    /**
     * The activity itself is the view that the presenter talks to.
     */
    override val presenterHolder: NotificationsView = this

    override fun setRefreshing(refreshing: Boolean) {
        notificationsRefresh.isRefreshing = refreshing
    }

    private val notificationsRefresh: SwipeRefreshLayout by bindView(R.id.notifications_refresh)

    private val content: RecyclerView by bindView(R.id.content)

    /**
     * The adapter is built on first use, which happens in onCreate. The bind calls pick a renderer
     * by the item's class. New notifications use NewNotificationAdapter, whose click callback
     * sends the tapped item to the presenter. Archived ones use ArchivedNotificationAdapter, which
     * is given no click callback.
     */
    private val adapter: DiffRVRendererAdapter<AnyNotification> by lazy {
        val rendererBuilder = RendererBuilder<AnyNotification>(listOf(
                NewNotificationAdapter { presenter.onNotificationClick(it) },
                ArchivedNotificationAdapter()))
                .bind(AnyNotification.New::class.java, NewNotificationAdapter::class.java)
                .bind(AnyNotification.Archived::class.java, ArchivedNotificationAdapter::class.java)
        DiffRVRendererAdapter(rendererBuilder, ListAdapteeCollection(), ::NotificationsPair)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any bound view is touched, because the refresh layout and the
        // list are found by id inside it.
        setContentView(R.layout.activity_notifications)

        // Pulling down only asks the presenter to refresh; the spinner stops when the presenter
        // calls setRefreshing(false).
        notificationsRefresh.setOnRefreshListener { presenter.refresh() }
        content.adapter = adapter
        content.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notifications, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the mark-all item is consumed here. Any other item returns false, so it goes on to
        // default handling.
        return when (item.itemId) {
            R.id.action_mark_all_notifications -> {
                presenter.markAllAsRead()
                true
            }
            else -> false
        }
    }
    override fun createActivityComponent(
        applicationComponent: ApplicationComponent
    ): ActivityComponent<NotificationsPresenter, NotificationsView> =
        DaggerNotificationsActivityComponent
                .builder()
                .appComponent(applicationComponent)
                .build()

    override fun showNotifications(notifications: List<AnyNotification>) {
        adapter.setItems(notifications)
    }
}
