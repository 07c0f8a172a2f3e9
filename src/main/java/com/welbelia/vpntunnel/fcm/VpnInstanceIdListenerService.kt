package com.welbelia.vpntunnel.fcm

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.welbelia.vpntunnel.core.AndroidApplication
import com.welbelia.vpntunnel.domain.RegTokenStorage
import javax.inject.Inject

class VpnInstanceIdListenerService : FirebaseInstanceIdService() {

    @Inject
    lateinit var regTokenStorage: RegTokenStorage

    /**
     * Injection must happen before registerRefreshToken, which uses regTokenStorage. The cast
     * requires the application class to be AndroidApplication.
     */
    override fun onCreate() {
        super.onCreate()

        (applicationContext as AndroidApplication).applicationComponent.inject(this)

        // Also registers at service creation, not only when onTokenRefresh fires.
        registerRefreshToken()
    }

    override fun onTokenRefresh() {
        registerRefreshToken()
    }

    private fun registerRefreshToken() {
        // Get updated InstanceID token. Until one is generated there is nothing to save;
        // onTokenRefresh comes once it is.
        val refreshToken = FirebaseInstanceId.getInstance().token ?: return

        // Errors from the save have no handler here, so RxJava routes them to RxJavaPlugins.
        regTokenStorage.saveToken(refreshToken)
                .subscribe()
    }
}
