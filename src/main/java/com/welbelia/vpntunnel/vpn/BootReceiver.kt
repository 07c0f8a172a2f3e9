/*
 * On a received broadcast, reads the reconnect-on-boot setting and, once it reports true, opens
 * VpnActivity. False values are dropped, and take(1) ends the subscription after the first true,
 * so one broadcast starts the activity at most once.
 */
package com.welbelia.vpntunnel.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welbelia.vpntunnel.domain.settings.SettingsUseCase
import com.welbelia.vpntunnel.ui.home.VpnActivity
import dagger.android.AndroidInjection
import io.reactivex.functions.Predicate
import javax.inject.Inject
import timber.log.Timber

class BootReceiver : BroadcastReceiver() {
    @Inject protected lateinit var settingsUseCase: SettingsUseCase

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("onBoot")
        // Must come before settingsUseCase is read, because the lateinit field stays unset until
        // injection.
        AndroidInjection.inject(this, context)
        settingsUseCase.observeReconnectOnBoot()
            .filter(BootFilter)
            .take(1)
            .subscribe {
                Timber.i("reconnecting")
                startVpnActivity(context)
            }
    }

    private fun startVpnActivity(context: Context) {
        // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // one.
        Intent(context, VpnActivity::class.java)
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            .run { context.startActivity(this) }
    }

    // Lets only enabled values through
    private object BootFilter : Predicate<Boolean> {
        override fun test(it: Boolean): Boolean = it
    }
}
