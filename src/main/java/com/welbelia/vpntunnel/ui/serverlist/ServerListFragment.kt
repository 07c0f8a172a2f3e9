/*
 * Shows the server list in a RecyclerView under a toolbar with a back button. The presenter fills
 * the list through showServers, and through showCountryServers it asks for a country's servers to
 * open in a CountryServerListFragment dialog. Row taps pass through the private select methods to
 * the presenter. Country rows and ServerItem rows get different renderers, chosen by the item's
 * class. The views are bound by id, so they can only be used after onCreateView has inflated the
 * layout.
 */
package com.welbelia.vpntunnel.ui.serverlist

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welbelia.vpntunnel.analytics.Analytics
import com.welbelia.vpntunnel.analytics.AnalyticsEvent
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.module.serverlist.ServerListModule
import com.welbelia.vpntunnel.presentation.base.BaseFragment
import com.welbelia.vpntunnel.presentation.base.LoadingView
import com.welbelia.vpntunnel.presentation.serverlist.Country
import com.welbelia.vpntunnel.presentation.serverlist.Server
import com.welbelia.vpntunnel.presentation.serverlist.ServerItem
import com.welbelia.vpntunnel.presentation.serverlist.ServerListPresenter
import com.welbelia.vpntunnel.presentation.serverlist.ServerListView
import com.welbelia.vpntunnel.ui.util.setItems
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder

class ServerListFragment : BaseFragment<ServerListPresenter, ServerListView>(), LoadingView, ServerListView {

    override val mvpView: ServerListView = this

    // Nothing to update on this screen.
    override fun setSelectionEnabled(enabled: Boolean) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_server_list, container, false)
    }

    /**
     * Runs after the layout is inflated, so the bound views can be used here. The back button logs
     * an analytics event and then hands control to the activity's back handling. activity!! throws
     * if the fragment is not attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        serverList.adapter = adapter
        toolbar.setTitle(R.string.server_list_title)
        toolbar.setNavigationOnClickListener {
            Analytics.track(AnalyticsEvent.NATIVE_SERVER_LIST_BACK)
            activity!!.onBackPressed()
        }
    }

    private fun selectServer(name: String) {
        presenter.onServerSelected(name)
    }

    private fun selectCountry(category: String, categoryTitle: String) {
        presenter.onCountrySelected(category, categoryTitle)
    }

    /**
     * The Dagger component is built from the application component, and the server list module is
     * given null as its argument.
     */
    override fun createComponent(applicationComponent: ApplicationComponent): ActivityComponent<ServerListPresenter, ServerListView> {
        return DaggerServerListFragmentComponent.builder()
                .applicationComponent(applicationComponent)
                .serverListModule(ServerListModule(null))
                .build()
    }

    /**
     * setItems replaces the adapter's contents with the new list.
     */
    override fun showServers(data: List<Server>) {
        adapter.setItems(data)
    }

    /**
     * The country code and title are passed as fragment arguments under the keys
     * "arg_country_code" and "arg_country_title". The dialog is shown on the activity's fragment
     * manager with the tag "country_server_list", and requireActivity throws if the fragment is
     * detached.
     */
    override fun showCountryServers(countryCode: String, title: String) {
        val dialog = CountryServerListFragment()
        val b = Bundle()
        b.putString("arg_country_code", countryCode)
        b.putString("arg_country_title", title)
        dialog.arguments = b
        dialog.show(requireActivity().supportFragmentManager, "country_server_list")
    }

    // Nothing to do on this screen.
    override fun close() {
    }

    private val serverList: RecyclerView by bindView(R.id.server_list)

    private val toolbar: Toolbar by bindView(R.id.toolbar)

    /**
     * This is the loading indicator for LoadingView, found by the loading id in the inflated
     * layout.
     */
    override val progressBar: View by bindView(R.id.loading)

    /**
     * Renderers are chosen by item class. Country rows call selectServer with their string, and
     * ServerItem rows call selectCountry with category and title.
     */
    private val adapter by lazy {
        // The adapter starts with an empty ListAdapteeCollection, and showServers fills it later.
        RVRendererAdapter<Server>(RendererBuilder<Server>()
                .bind(Country::class.java, CountryRenderer {
                    selectServer(it)
                })
                .bind(ServerItem::class.java, ServerRenderer { category: String, categoryTitle: String ->
                    selectCountry(category, categoryTitle)
                }), ListAdapteeCollection<Server>())
    }
}
