/*
 * Home screen that draws state pushed by its presenter and sends user actions back to it. Dagger
 * builds the component in createComponent, and onCreate injects it before the layout is set. After
 * that the presenter drives the screen through render, showNetworkInfo, showUserDisplay,
 * setNotificationCount and openDrawer/closeDrawer. Server list clicks, drawer open and close
 * events, the notifications menu item and connect button clicks all go to the presenter. The
 * notification count is kept in a field and redrawn each time the options menu is rebuilt.
 */
package com.welbelia.vpntunnel.ui.home

import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.DrawerLayout
import android.text.format.DateUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.component.home.DaggerHomeActivityComponent
import com.welbelia.vpntunnel.di.component.home.HomeActivityComponent
import com.welbelia.vpntunnel.domain.Resource
import com.welbelia.vpntunnel.domain.network.NetworkInfo
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.Screen
import com.welbelia.vpntunnel.presentation.home.HomePresenter
import com.welbelia.vpntunnel.presentation.home.HomeView
import com.welbelia.vpntunnel.presentation.profile.email.ConfirmEmailView
import com.welbelia.vpntunnel.ui.home.model.ConnectionState
import com.welbelia.vpntunnel.ui.home.model.HomeModel
import com.welbelia.vpntunnel.ui.home.model.HomeUserModel
import com.welbelia.vpntunnel.ui.util.BadgeDrawableHelper
import com.welbelia.vpntunnel.ui.util.FlagUrlBuilder
import com.welbelia.vpntunnel.ui.util.ViewClickObservable
import com.welbelia.vpntunnel.ui.util.bindClick
import com.welbelia.vpntunnel.ui.util.bindView
import com.welbelia.vpntunnel.ui.util.setBackgroundColorRes
import com.welbelia.vpntunnel.ui.util.setTextRes
import com.welbelia.vpntunnel.ui.widget.PulseView
import com.calrevex.vpntunnel.android.R
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import javax.inject.Inject
import org.a.a.a_2

class HomeActivity : BaseActivity<HomePresenter, HomeView>(), HomeView, ConfirmEmailView {

    /**
     * Set by inject in onCreate. Reading it earlier throws, as with any lateinit property.
     */
    @Inject
    lateinit var userDisplayManager: UserDisplayManager

    /**
     * Read on every menu rebuild. It starts at 0, so the badge shows "0" until the presenter sends
     * a count.
     */
    private var notificationCount: Long = 0

    private val btnConnect: PulseView by bindView(R.id.pulse_view)
    private val region: TextView by bindView(R.id.home_region)
    private val ip: TextView by bindView(R.id.home_ip)
    private val status: TextView by bindView(R.id.home_status)
    private val secure: View by bindView(R.id.secure)
    private val connectText: TextView by bindView(R.id.home_connect_text)
    private val timeText: TextView by bindView(R.id.home_time)
    private val serverText: TextView by bindView(R.id.home_server)
    private val serverFlag: ImageView by bindView(R.id.server_flag)
    private val mbsContainer: ViewGroup by bindView(R.id.home_mbs_container)
    private val locationFlag: ImageView by bindView(R.id.current_location_flag)
    /**
     * Despite the name, this is the DrawerLayout. Every open, close and isDrawerOpen call uses its
     * right edge (Gravity.RIGHT).
     */
    private val serverList: DrawerLayout by bindView(R.id.drawer_layout)

    override val self: HomeActivity = this

    override val screen: Screen = Screen.Home

    /**
     * Handed to userDisplayManager so that views it inflates can ask for the drawer through the
     * presenter instead of touching the DrawerLayout.
     */
    private val openDrawerAction: () -> Unit = { presenter.onOpenDrawer() }
    private val closeDrawerAction: () -> Unit = { presenter.onCloseDrawer() }

    override fun createComponent(applicationComponent: ApplicationComponent): HomeActivityComponent {
        return DaggerHomeActivityComponent.builder().applicationComponent(applicationComponent).build()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (component as HomeActivityComponent).inject(this)
        setContentView(R.layout.activity_home)
        supportActionBar?.title = null
        bindClick(R.id.server_list) {
            presenter.onServerListClicked()
        }
        // Both swipes and programmatic openDrawer/closeDrawer finish in these callbacks, so
        // dispatchDrawerState hears about every completed open or close.
        serverList.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            public override fun onDrawerClosed(drawerView: View) {
                dispatchDrawerState(false)
            }

            public override fun onDrawerOpened(drawerView: View) {
                dispatchDrawerState(true)
            }
        })
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // The menu icon must be a LayerDrawable that contains a layer with id ic_badge. Any other
        // drawable fails this cast.
        val drawable = menu.findItem(R.id.action_home_notifications).icon as LayerDrawable
        // The count is shown as plain digits, for example 12 becomes "12".
        BadgeDrawableHelper.setBadgeCount(resources, drawable, R.id.ic_badge, notificationCount.toString())
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_home_notifications) {
            presenter.onNotificationsClicked()
            return true
        } else {
            // Returning false leaves any other item to the default handling.
            return false
        }
    }

    /**
     * With the drawer open, back only closes it. A second back press leaves the screen.
     */
    public override fun onBackPressed() {
        if (serverList.isDrawerOpen(Gravity.RIGHT)) {
            serverList.closeDrawer(Gravity.RIGHT)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * On success the region, flag and ip are filled. The ip is a Resource of its own, so it can
     * still read "getting info" while the country is already shown. Any other state puts the
     * placeholder in both texts and clears the flag.
     */
    override fun showNetworkInfo(networkInfo: Resource<NetworkInfo>) {
        if (networkInfo is Resource.Success) {
            region.text = formatNetworkInfo(networkInfo.data)
            val picasso = Picasso.with(this)
            val countryCode = networkInfo.data.countryCode
            // Without a country code no flag url is built, and null is passed to Picasso.
            picasso.load(if (countryCode != null) FlagUrlBuilder.build(countryCode) else null).into(locationFlag)
            ip.text = if (networkInfo.data.ip is Resource.Success) networkInfo.data.ip.data else getString(R.string.home_network_getting_info)
        } else {
            region.text = getString(R.string.home_network_getting_info)
            locationFlag.setImageDrawable(null)
            ip.text = getString(R.string.home_network_getting_info)
        }
    }

    /**
     * Labels, time and server are drawn first, and the connect button's colour, text and pulse
     * last.
     */
    override fun render(model: HomeModel) {
        applySecurityLabels(model.connectionState)
        showElapsedTime(model.elapsedTime)
        showServer(model.server, model.secure, model.flagCode)
        applyConnectionState(model.connectionState)
    }

    /**
     * For example, country "France" with city "Lyon" gives "France, Lyon". A null city gives just
     * "France".
     */
    private fun formatNetworkInfo(networkInfo: NetworkInfo): String {
        val builder = StringBuilder().append(networkInfo.country)
        val city = networkInfo.city
        return builder.append(city?.let { ", $it" } ?: "").toString()
    }

    /**
     * Defaults are aqua with no pulse. SECURE turns red with the disconnect text, CONNECTING keeps
     * aqua and pulses, NOT_SECURE keeps aqua with the connect text, and EXPIRED turns grey.
     * Because the when is an exhaustive expression, textId is always assigned.
     */
    private fun applyConnectionState(state: ConnectionState) {
        var pulse = false
        var colorId = R.color.aqua_main
        val textId: Int = when (state) {
            ConnectionState.SECURE -> {
                colorId = R.color.red
                R.string.home_btn_disconnect
            }
            ConnectionState.CONNECTING -> {
                pulse = true
                R.string.home_btn_connecting
            }
            ConnectionState.NOT_SECURE -> {
                R.string.home_btn_connect
            }
            ConnectionState.EXPIRED -> {
                colorId = R.color.grey_light
                R.string.home_btn_expired
            }
        }
        // The colour is resolved once against the current theme and shared by the button, its
        // pulse end and the text, so all three match.
        val color = ResourcesCompat.getColor(resources, colorId, theme)
        btnConnect.setColor(color)
        btnConnect.setPulseEndColor(color)
        connectText.setTextColor(color)
        connectText.setTextRes(textId)
        if (pulse) {
            btnConnect.startPulse()
        } else {
            btnConnect.stopPulse()
        }
    }

    /**
     * The manager fills mbsContainer from the model and keeps the drawer lambdas for its own
     * views.
     */
    override fun showUserDisplay(model: HomeUserModel) {
        userDisplayManager.bind(model, layoutInflater, mbsContainer, openDrawerAction, closeDrawerAction)
    }

    override fun setNotificationCount(count: Long) {
        notificationCount = count
        // Forces onCreateOptionsMenu to run again, and that call reads notificationCount into the
        // badge.
        invalidateOptionsMenu()
    }

    /**
     * Each read wraps btnConnect in a new click observable and reduces every click to Unit.
     */
    override val connectClicks: Observable<Unit> get() = ViewClickObservable(btnConnect).map { Unit }

    override fun closeDrawer() {
        serverList.closeDrawer(Gravity.RIGHT)
    }

    override fun openDrawer() {
        serverList.openDrawer(Gravity.RIGHT)
    }

    /**
     * For example, 125 seconds shows "02:05" and 3725 shows "1:02:05". A null value shows the
     * server list label in place of a time.
     */
    private fun showElapsedTime(seconds: Long?) {
        val formattedTime: String?
        if (seconds != null) {
            formattedTime = DateUtils.formatElapsedTime(seconds)
        } else {
            formattedTime = null
        }
        var text: String? = formattedTime
        if (formattedTime == null) {
            text = getString(R.string.home_label_server_list)
        }
        timeText.text = text
    }

    /**
     * The b_2 case is shown as it is, while the c_2 case's value goes through getString.
     */
    private fun showServer(serverName: a_2<String, Int>, secure: Boolean, flagCode: String?) {
        val label: CharSequence = when (serverName) {
            is a_2.b_2 -> serverName.c()
            is a_2.c_2 -> getString(serverName.c())
        }

        serverText.text = label
        // GONE rather than INVISIBLE, so the flag takes no space when the server is not secure.
        serverFlag.visibility = if (secure) View.VISIBLE else View.GONE
        // flagCode goes to Picasso unchanged, whatever the visibility.
        Picasso.with(this).load(flagCode).into(serverFlag)
    }

    /**
     * CONNECTING uses the same not-secured text and red bar as NOT_SECURE, so the screen reads
     * secured only once the state is SECURE.
     */
    private fun applySecurityLabels(state: ConnectionState) {
        when (state) {
            ConnectionState.SECURE -> {
                status.setTextRes(R.string.home_label_secured)
                secure.setBackgroundColorRes(R.color.aqua_main)
            }
            ConnectionState.NOT_SECURE -> {
                status.setTextRes(R.string.home_label_not_secured)
                secure.setBackgroundColorRes(R.color.red)
            }
            ConnectionState.CONNECTING -> {
                status.setTextRes(R.string.home_label_not_secured)
                secure.setBackgroundColorRes(R.color.red)
            }
            ConnectionState.EXPIRED -> {
                status.setTextRes(R.string.home_label_expired)
                secure.setBackgroundColorRes(R.color.grey_light)
            }
        }
    }
}
