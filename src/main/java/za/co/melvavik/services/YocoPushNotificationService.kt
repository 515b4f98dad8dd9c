/*
 * Receives Firebase messages and passes only those recognised as Marketing Cloud pushes to the
 * Marketing Cloud SDK; all other messages are ignored here.
 */
package za.co.melvavik.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.push.PushMessageManager

class YocoPushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (PushMessageManager.isMarketingCloudPush(message)) {
            // The message is handled inside the callback that receives the SDK instance.
            MarketingCloudSdk.requestSdk { sdk ->
                sdk.pushMessageManager.handleMessage(message)
            }
        }
    }
}
