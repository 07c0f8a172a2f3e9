/*
 * Vibrates the device for 200 milliseconds when a broadcast reports the VPN as connected or not
 * connected, but only while the vibrate-on-status-change setting is true. The status comes from
 * the intent, and injection supplies the vibrator and settings. Each qualifying broadcast
 * subscribes once and acts on the first true value.
 */
package com.welbelia.vpntunnel.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import com.welbelia.vpntunnel.domain.settings.SettingsUseCase
import dagger.android.AndroidInjection
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import io.reactivex.functions.Predicate
import javax.inject.Inject
import timber.log.Timber

class VpnStatusReceiver : BroadcastReceiver() {
    @Inject protected lateinit var vibrator: Vibrator
    @Inject protected lateinit var settingsUseCase: SettingsUseCase

    override fun onReceive(context: Context, intent: Intent) {
        // The extra must hold a ConnectionStatus; a missing or differently typed value makes this
        // cast throw.
        val status = intent.getSerializableExtra("extra_vpn_status_level") as ConnectionStatus
        Timber.d("onReceive: status = $status")
        AndroidInjection.inject(this, context)

        // All other status levels are ignored.
        when (status) {
            ConnectionStatus.LEVEL_CONNECTED,
            ConnectionStatus.LEVEL_NOTCONNECTED -> vibrateOnStatusChange()
        }
    }

    private fun vibrateOnStatusChange() {
        settingsUseCase.observeVibrateOnStatusChange()
            .filter(VpnFilter)
            .take(1)
            .subscribe { vibrator.vibrate(200) }
    }

    // Lets only enabled values through
    private object VpnFilter : Predicate<Boolean> {
        override fun test(it: Boolean) = it
    }
}
