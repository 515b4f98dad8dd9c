/*
 * Checks that calls on the Segment module, registered as YocoSegment, end up as payloads in
 * Segment's Analytics. It checks the same for SegmentEvent posts on the payment SDK's default bus.
 * Payloads are collected in TestMainApplication.analyticsPayloads, cleared before each test, and
 * picked up by waitForPayload, which polls for up to ten seconds while idling the main looper.
 * Screens and tracks are expected to carry a [POS] prefix and an os property of android, and
 * identify carries the merchant details as traits.
 */
package com.melvavik.reactmodules

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.segment.analytics.Analytics
import com.segment.analytics.integrations.BasePayload
import com.segment.analytics.integrations.IdentifyPayload
import com.segment.analytics.integrations.ScreenPayload
import com.segment.analytics.integrations.TrackPayload
import com.melvavik.sdk.payments.SegmentEvent
import com.melvavik.sdk.payments.YocoPaymentSDK
import za.co.melvavik.TestMainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * YocoSegment as JS calls it, and the SDK's Segment events on its bus: what it sends reaches
 * Segment's Analytics (read through [TestMainApplication.analyticsPayloads]).
 */
@RunWith(RobolectricTestRunner::class)
class SegmentTest {

    /**
     * This list is shared across tests, which is why setUp clears it. Otherwise a payload from an
     * earlier test could satisfy waitForPayload.
     */
    private val payloads = TestMainApplication.analyticsPayloads
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val segment = (app as ReactApplication).reactNativeHost.reactInstanceManager.nativeModules["YocoSegment"] as Segment

    @Before
    fun setUp() {
        payloads.clear()
    }

    /**
     * Returns the first payload of type T. The reified T lets filterIsInstance select that type at
     * run time. On timeout it fails, listing the payloads seen so far.
     */
    private inline fun <reified T : BasePayload> waitForPayload(): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            payloads.filterIsInstance<T>().firstOrNull()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("No ${T::class.java.simpleName} reached Analytics: $payloads")
    }

    @Test
    fun setIdentifierIdentifiesTheUserWithTheMerchantTraits() {
        // The fifth argument becomes userId, the first merchantIdentifier, the fourth email and
        // the third the merchantName trait. The feature array is the last argument.
        segment.setIdentifier("merchant-1", "Corner Cafe", "Thandi", "thandi@example.com", "user-1", JavaOnlyArray.of("registerLocal"))

        val identify = waitForPayload<IdentifyPayload>()
        assertEquals("user-1", identify.userId())
        assertEquals("merchant-1", identify.traits().getString("merchantIdentifier"))
        assertEquals("thandi@example.com", identify.traits().email())
        assertEquals("Thandi", identify.traits().getString("merchantName"))
        // The feature array arrives as a plain list under enabledFeatureNames.
        assertEquals(listOf("registerLocal"), identify.traits()["enabledFeatureNames"])
    }

    @Test
    fun anIdentifierWithoutAnEmailAddressSetsNoEmailTrait() {
        // When the email argument isn't an address, neither email nor merchantName is set, even
        // though a name is passed.
        segment.setIdentifier("merchant-2", "Stall", "Sipho", "not an address", "user-2", JavaOnlyArray())

        val identify = waitForPayload<IdentifyPayload>()
        assertNull(identify.traits().email())
        assertNull(identify.traits().getString("merchantName"))
    }

    @Test
    fun trackScreenSendsAPosScreenWithTheMetadata() {
        // items is 3.0 as JS sends it and reads back as the int 3.
        segment.trackScreen("Checkout", "Basket", JavaOnlyMap.of("items", 3.0, "cash", true, "note", "x"))

        val screen = waitForPayload<ScreenPayload>()
        // The first argument becomes the prefixed screen name. The second goes into properties as
        // screenName.
        assertEquals("[POS] Checkout", screen.name())
        assertEquals("Basket", screen.properties().getString("screenName"))
        assertEquals("android", screen.properties().getString("os"))
        assertEquals(3, screen.properties().getInt("items", 0))
        assertEquals(true, screen.properties().getBoolean("cash", false))
    }

    @Test
    fun trackButtonPressAndTrackEventSendPosTrackEvents() {
        // Null metadata is accepted for a button press, and the button name is sent as buttonName.
        segment.trackButtonPress("Checkout", "Charge", null)
        segment.trackEvent("Receipt Sent", JavaOnlyMap.of("type", "sms"))

        val end = System.currentTimeMillis() + 10_000
        // Waits for both tracks without idling the looper. The order check expects the button
        // press first.
        while (payloads.filterIsInstance<TrackPayload>().size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        val tracks = payloads.filterIsInstance<TrackPayload>()
        assertEquals(listOf("[POS] Checkout", "[POS] Receipt Sent"), tracks.map { it.event() })
        assertEquals("Charge", tracks[0].properties().getString("buttonName"))
        assertEquals("sms", tracks[1].properties().getString("type"))
        assertEquals("android", tracks[1].properties().getString("os"))
    }

    @Test
    fun aSegmentEventOnTheSdkBusIsTrackedAsAPosEvent() {
        // A post on the bus, with no module call, still reaches Analytics, and the event's map
        // becomes the track's properties.
        YocoPaymentSDK.getInstance().defaultBus.post(SegmentEvent("Reader paired", hashMapOf("model" to "qpos")))

        val track = waitForPayload<TrackPayload>()
        assertEquals("[POS] Reader paired", track.event())
        assertEquals("qpos", track.properties().getString("model"))
    }

    @Test
    fun clearMerchantDetailsResetsTheIdentifiedUser() {
        segment.setIdentifier("merchant-1", "Corner Cafe", "Thandi", "thandi@example.com", "user-1", JavaOnlyArray())
        waitForPayload<IdentifyPayload>()
        // The traits checked are those of the Analytics instance for app. userId is read before
        // and after clearMerchantDetails to show the reset.
        val analytics = Analytics.with(app)
        assertEquals("user-1", analytics.analyticsContext.traits().userId())

        segment.clearMerchantDetails()

        // The reset takes effect without waiting: userId is null right after the call.
        assertNull(analytics.analyticsContext.traits().userId())
    }
}
