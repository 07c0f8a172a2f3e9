/*
 * Shows purchase plans on tabs in a ViewPager, with one vertical RecyclerView page per purchase
 * type, and sends the chosen plan's id to the presenter. The lazily built TabsAdapter is given
 * lambdas that build each page's renderer adapter, set up the page's list, map a tab position to a
 * PurchaseType and title each type. showPlans adds one tab per PlansGroup, and setLoading swaps
 * the progress bar and the tab strip. Tab selections are logged to analytics. PlanError gets both
 * a network handler and a default handler on top of the base maps.
 */
package com.welbelia.vpntunnel.ui.purchase

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.welbelia.vpntunnel.analytics.Analytics
import com.welbelia.vpntunnel.analytics.AnalyticsEvent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.e.e.PurchasePlan
import com.welbelia.vpntunnel.e.e.PurchaseType
import com.welbelia.vpntunnel.e.h.a.PlanError
import com.welbelia.vpntunnel.g.g.PurchasePresenter
import com.welbelia.vpntunnel.g.g.PurchaseView
import com.welbelia.vpntunnel.g.g.a.PlansGroup
import com.welbelia.vpntunnel.g.j.b.ConfirmEmailView
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.error.DefaultErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ExtraErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.NetworkErrorHandler
import com.welbelia.vpntunnel.ui.common.ViewBinding
import com.welbelia.vpntunnel.ui.purchase.a.PlanRenderer
import com.welbelia.vpntunnel.ui.widget.TabsAdapter
import com.calrevex.vpntunnel.android.R
import com.pedrogomez.renderers.ListAdapteeCollection
import com.pedrogomez.renderers.RVRendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import kotlin.reflect.KClass

class PurchaseActivity : BaseActivity(), PurchaseView, ConfirmEmailView {

    override fun getComponent(applicationComponent: ApplicationComponent) =
            DaggerPurchaseComponent.builder()
                    .applicationComponent(applicationComponent)
                    .build()

    override val view: PurchaseView = this

    /**
     * The cast is checked on every access and throws if the base activity's presenter is not a
     * PurchasePresenter.
     */
    private val presenter get() = activityPresenter as PurchasePresenter

    private val tabs by ViewBinding.bind<TabLayout>(this, R.id.purchase_tab_layout)
    private val pager by ViewBinding.bind<ViewPager>(this, R.id.content)
    /**
     * Private here, as this activity does its own loading display in setLoading.
     */
    private val progressBar by ViewBinding.bind<View>(this, R.id.loading)

    private val adapter by lazy {
        TabsAdapter<PurchasePlan, PurchaseType>(
                layoutInflater,
                {
                    // Each page gets its own adapter. Its PlanRenderer passes the tapped plan's
                    // value to purchase, which forwards it to the presenter.
                    val adapter = RVRendererAdapter(RendererBuilder<PurchasePlan>(PlanRenderer { purchase(it) }),
                            ListAdapteeCollection<PurchasePlan>())
                    adapter
                },
                { _, view ->
                    val lm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                    // Each page lists its plans vertically.
                    view.layoutManager = lm

                    val itemDecoration = com.b.c.a(this, R.drawable.plans_divider)
                    view.addItemDecoration(itemDecoration)
                },
                // Tab position to purchase type
                { PurchaseType.values()[it] },
                { key ->
                    when (key) {
                        // The when has no else, so PurchaseType has exactly these two constants.
                        // Because a position is mapped through values()[it], any tab position of 2
                        // or more would throw ArrayIndexOutOfBoundsException.
                        PurchaseType.FULL -> getString(R.string.purchase_type_full)
                        PurchaseType.MOBILE -> getString(R.string.purchase_type_mobile)
                    }
                }
        )
    }

    /**
     * Created once per activity; PlanError is added to the base extra handlers with a network
     * handler.
     */
    override val extraErrorHandlers: Map<KClass<out Throwable>, ExtraErrorHandler> =
        super.extraErrorHandlers + mapOf(PlanError::class to NetworkErrorHandler())

    /**
     * Replaces any base entry for PlanError, since the right-hand map wins on duplicate keys.
     */
    override val errorHandlers: Map<KClass<out Throwable>, ErrorHandler> =
        super.errorHandlers + mapOf(PlanError::class to DefaultErrorHandler)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // The adapter is set before setupWithViewPager, which builds the tab strip from the
        // pager's adapter.
        pager?.adapter = adapter
        tabs?.setupWithViewPager(pager)
        tabs?.addOnTabSelectedListener(PurchaseTabListener())
    }

    /**
     * The two views are always opposite. For example, setLoading(true) shows the progress bar and
     * hides the tabs, and false does the reverse.
     */
    override fun setLoading(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
        tabs?.visibility = if (!show) View.VISIBLE else View.GONE
    }

    /**
     * Tabs are added in list order, so the order of the groups decides each tab's position.
     */
    fun showPlans(data: List<PlansGroup>) {
        data.forEach { adapter.addTab(it.title, it.items) }
    }

    /**
     * Takes the id string from PlanRenderer and passes it to the presenter.
     */
    private fun purchase(id: String) = presenter.purchase(id)

    /**
     * Nested and not inner, so it holds no reference to the activity and only logs analytics.
     */
    class PurchaseTabListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // Logging goes by position alone, so the labels assume tab 0 holds full plans and tab
            // 1 mobile plans. Any other position is not logged.
            when (tab.position) {
                0 -> Analytics.track(AnalyticsEvent.FullPlansTabSelected)
                1 -> Analytics.track(AnalyticsEvent.MobilePlansTabSelected)
            }
        }

        // Only selection is logged; unselecting and reselecting a tab do nothing.
        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }

    }
}
