/*
 * Passes RemoteMessages straight into the service's onMessageReceived and reads what Robolectric's
 * shadow NotificationManager holds. A data message with _sid "SFMC" becomes one notification,
 * whose title and text come from its "title" and "alert" fields. A message without _sid adds no
 * notification.
 */
package za.co.melvavik.services

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push reaching the app's messaging service: Marketing Cloud pushes become notifications. */
@RunWith(RobolectricTestRunner::class)
class YocoPushNotificationServiceTest {

    /**
     * JUnit creates a new test object for each test, so each test gets its own shadow and its own
     * service built through create().
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val service = Robolectric.buildService(YocoPushNotificationService::class.java).create().get()

    @Test
    fun aMarketingCloudPushIsShownAsANotification() {
        service.onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("_sid", "SFMC")
                .addData("title", "Card fees down")
                .addData("alert", "From today, card fees are 2.5%")
                .build()
        )

        // single() fails if the push produced no notification or more than one.
        val shown = notifications.allNotifications.single()
        // The title and text are read from the notification's extras, where NotificationCompat
        // puts them.
        assertEquals("Card fees down", shown.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("From today, card fees are 2.5%", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    @Test
    fun anyOtherPushIsDropped() {
        service.onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Not ours")
                .addData("alert", "Sent by another service")
                .build()
        )

        // Same title and alert fields, but no _sid: nothing is posted.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
