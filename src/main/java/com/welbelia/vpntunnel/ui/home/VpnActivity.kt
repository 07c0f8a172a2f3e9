/*
 * Shows a VPN connection screen that outside touches and the back button cannot close. Only its
 * cancel button or the dismissal of an error dialog ends it. It extends the base activity's error
 * handling by adding four exception types to two lookup tables. One table turns each exception
 * into an error message, and the other picks the dialog that shows it. Each of those dialogs
 * finishes the activity when dismissed, and two of them offer an upgrade action that goes to the
 * presenter.
 */
package com.welbelia.vpntunnel.ui.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.welbelia.vpntunnel.di.component.ActivityComponent
import com.welbelia.vpntunnel.di.component.ApplicationComponent
import com.welbelia.vpntunnel.domain.user.UserExpiredException
import com.welbelia.vpntunnel.domain.network.WrongNetworkException
import com.welbelia.vpntunnel.presentation.base.BaseActivity
import com.welbelia.vpntunnel.presentation.base.errorhandling.DefaultThrowableConverter
import com.welbelia.vpntunnel.presentation.base.errorhandling.DialogErrorRenderer
import com.welbelia.vpntunnel.presentation.base.errorhandling.ErrorMessage
import com.welbelia.vpntunnel.presentation.base.errorhandling.ErrorRenderer
import com.welbelia.vpntunnel.presentation.base.errorhandling.ThrowableConverter
import com.welbelia.vpntunnel.presentation.vpn.NoServerSelectedException
import com.welbelia.vpntunnel.presentation.vpn.PremiumServerSelectedException
import com.welbelia.vpntunnel.presentation.vpn.VpnPresenter
import com.welbelia.vpntunnel.presentation.vpn.VpnView
import com.welbelia.vpntunnel.ui.common.ViewBinding
import com.calrevex.vpntunnel.android.R
import kotlin.reflect.KClass
import org.a.a.a_2

class VpnActivity : BaseActivity(), VpnView {

    private val view: VpnView = this
    /**
     * Returns this activity itself, because view was set to this when the object was built.
     */
    override fun getView(): VpnView = viewContract
    protected val viewContract: VpnView get() = view

    private val root by ViewBinding.bind<View>(this, android.R.id.content)
    private val btnCancel by ViewBinding.bind<Button>(this, R.id.btn_cancel_vpn_connect)

    private var cancellable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Disable dismiss when touched on background
        setFinishOnTouchOutside(false)

        setContentView(R.layout.activity_vpn)
        setTitle(R.string.vpn_title)

        btnCancel.setOnClickListener { finish() }
    }

    /**
     * Hides the parent of the content frame rather than the inflated layout alone, so everything
     * inside that parent disappears.
     */
    override fun hideContainer() {
        (root.parent as ViewGroup).visibility = View.GONE
    }

    override fun isCancellable() = cancellable

    override fun isFinishAllowed() = false

    /**
     * Kotlin's map plus keeps the right-hand value when a key repeats. These four entries
     * therefore replace any converter the base class already maps for the same exceptions.
     */
    override val throwableConverters: Map<KClass<out Throwable>, ThrowableConverter> by lazy {
        super.throwableConverters + mapOf(
            UserExpiredException::class to DefaultThrowableConverter,
            NoServerSelectedException::class to DefaultThrowableConverter,
            WrongNetworkException::class to DefaultThrowableConverter,
            PremiumServerSelectedException::class to ThrowableErrorConverter
        )
    }

    /**
     * Needs the exception to carry a message: the !! throws if the message is null.
     */
    private object ThrowableErrorConverter : ThrowableConverter {
        override fun convert(throwable: Throwable): ErrorMessage = ErrorMessage(
            throwable, a_2.b_2(throwable.message!!),
            a_2.c_2(R.string.error_attention)
        )
    }

    /**
     * The presenter is cast to VpnPresenter only when Upgrade is tapped. The last callback
     * finishes the activity whichever button closed the dialog.
     */
    private val userExpiredErrorRenderer by lazy {
        DialogErrorRenderer(
            "Upgrade",
            { dialog -> (presenter as VpnPresenter).onUpgradeClicked(); dialog.dismiss() },
            "Wait",
            DialogInterface::dismiss,
            { finish() }
        )
    }

    /**
     * Has a single OK button, and dismissing the dialog ends the activity.
     */
    private val noServerSelectedErrorRenderer by lazy {
        DialogErrorRenderer(
            getString(android.R.string.ok),
            DialogInterface::dismiss,
            onDismiss = { finish() }
        )
    }

    private val wrongNetworkErrorRenderer by lazy {
        DialogErrorRenderer(
            getString(android.R.string.ok), DialogInterface::dismiss, onDismiss = { finish() }
        )
    }

    private val premiumServerSelectedErrorRenderer by lazy {
        DialogErrorRenderer(
            "Upgrade",
            { dialog -> (presenter as VpnPresenter).onUpgradeClicked(); dialog.dismiss() },
            getString(android.R.string.cancel),
            DialogInterface::dismiss,
            { finish() }
        )
    }

    /**
     * Pairs each exception type with the dialog built above. As with the converters, these entries
     * override the base class's renderers for the same keys.
     */
    override val errorRenderers: Map<KClass<out Throwable>, ErrorRenderer> by lazy {
        super.errorRenderers + mapOf(
            UserExpiredException::class to userExpiredErrorRenderer,
            NoServerSelectedException::class to noServerSelectedErrorRenderer,
            WrongNetworkException::class to wrongNetworkErrorRenderer,
            PremiumServerSelectedException::class to premiumServerSelectedErrorRenderer
        )
    }

    /**
     * Leaves out the super call, so a back press has no effect.
     */
    override fun onBackPressed() {
        // Disable back button
    }

    /**
     * Builds this screen's component from the application-wide one through the generated Dagger
     * builder.
     */
    override fun createComponent(
        applicationComponent: ApplicationComponent
    ): ActivityComponent<VpnPresenter, VpnView> = DaggerVpnActivityComponent.builder()
        .applicationComponent(applicationComponent).build()

}
