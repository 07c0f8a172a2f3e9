/*
 * Receives each Firebase Cloud Messaging message, logs it at debug level, and hands it to the
 * Freshchat SDK instance for handling.
 */
package com.welbelia.vpntunnel.fcm

import com.freshchat.consumer.sdk.Freshchat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class VpnFcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.d("onMessageReceived: " + message)
        Freshchat.getInstance(this).handleFcmMessage(message)
    }

}
