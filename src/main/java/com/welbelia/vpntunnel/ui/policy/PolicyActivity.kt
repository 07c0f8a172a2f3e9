/*
 * Displays a terms or privacy policy page as HTML in a WebView, and needs no login. The policy
 * type comes from the last path segment of the launching intent's URI. It is read lazily once,
 * then reused for the screen title and for the PolicyModule that configures the Dagger component.
 * The presenter delivers the HTML through loadPolicyData. No-internet and server-maintenance
 * exceptions get handlers added on top of the base activity's maps.
 */
package com.welbelia.vpntunnel.ui.policy

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.welbelia.vpntunnel.data.exception.NoInternetException
import com.welbelia.vpntunnel.data.exception.ServerMaintenanceException
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.di.module.policy.PolicyModule
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.LoadingView
import com.welbelia.vpntunnel.presentation.base.error.ErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ErrorViewHandler
import com.welbelia.vpntunnel.presentation.base.error.NoInternetErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ServerMaintenanceErrorHandler
import com.welbelia.vpntunnel.presentation.base.error.ServerMaintenanceErrorViewHandler
import com.welbelia.vpntunnel.presentation.policy.PolicyPresenter
import com.welbelia.vpntunnel.presentation.policy.PolicyType
import com.welbelia.vpntunnel.presentation.policy.PolicyView
import com.welbelia.vpntunnel.ui.util.bindView
import com.calrevex.vpntunnel.android.R
import kotlin.reflect.KClass

class PolicyActivity : BaseActivity<PolicyPresenter, PolicyView>(), LoadingView, PolicyView {

    private val policyWebView: WebView by bindView(R.id.policy_web_view)

    override val progressBar: View by bindView(R.id.loading)

    override val presenterHolder: PolicyView = this

    /**
     * On first access, a URI whose last segment matches no policy path throws
     * IllegalArgumentException, so the screen cannot open with an unknown type.
     */
    private val policyType by lazy { intent.data.resolve() }

    /**
     * This map is built once, when the activity is constructed. With map +, entries on the right
     * win, so these handlers replace any base handlers for the same exception classes.
     */
    override val exceptionHandlers: Map<KClass<out Throwable>, ErrorHandler> = super.exceptionHandlers + mapOf(
        NoInternetException::class to NoInternetErrorHandler,
        ServerMaintenanceException::class to ServerMaintenanceErrorHandler
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        setTitle(policyType.resolveTitle())
    }


    override fun createActivityComponent(applicationComponent: ApplicationComponent): PolicyComponent =
        DaggerPolicyComponent
            .builder()
            .appComponent(applicationComponent)
            .policyModule(PolicyModule(policyType))
            .build()

    override fun loadPolicyData(data: String) {
        // Loaded as it is, not URL-escaped, so # and % in the HTML stay text; it decodes as UTF-8.
        policyWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
    }

    /**
     * This is a getter, so every read rebuilds the map and creates a new
     * ServerMaintenanceErrorViewHandler.
     */
    override val exceptionViewHandlers: Map<KClass<out Throwable>, ErrorViewHandler>
        get() = super.exceptionViewHandlers + mapOf(
            ServerMaintenanceException::class to ServerMaintenanceErrorViewHandler()
        )

    /**
     * Policies can be viewed without signing in.
     */
    override fun requiresAuthentication(): Boolean = false

    // The policy type is selected by the last path segment of the intent's URI.
    private fun Uri.resolve(): PolicyType =
        when (lastPathSegment) {
            // Example: a URI whose last segment equals PolicyType.TOC.path resolves to TOC. A
            // different segment, or none at all, falls through to the throw.
            PolicyType.TOC.path -> PolicyType.TOC
            PolicyType.PRIVACY.path -> PolicyType.PRIVACY
            else -> throw IllegalArgumentException("invalid uri $this")
        }

    /**
     * This maps each type to its title string resource. The when has no else, so it must cover
     * every PolicyType, and a new type needs a title here before the code compiles.
     */
    private fun PolicyType.resolveTitle(): Int =
        when (this) {
            PolicyType.TOC -> R.string.toc_title
            PolicyType.PRIVACY -> R.string.privacy_policy_title
        }

}
