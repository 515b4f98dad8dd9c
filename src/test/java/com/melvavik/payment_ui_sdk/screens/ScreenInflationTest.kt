/*
 * Drives each payment UI activity under Robolectric from the intent the SDK's entry point sends to
 * a plain caller activity. Fragment lifecycle callbacks add every created screen view, with its
 * data binding, to one list per test. open fills that list with the first screens, such as splash
 * then login. bindingAfter clears it, runs one router call and idles the main looper, so each
 * check sees only the screen that call created. shot draws the window into a PNG.
 */
package com.melvavik.payment_ui_sdk.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import com.melvavik.ono.common.modules.transaction.enums.PaymentType as OnoPaymentType
import com.melvavik.payment_ui_sdk.InternalYocoSDK
import com.melvavik.payment_ui_sdk.PaymentUiTestSupport
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.data.params.MerchantInfo
import com.melvavik.payment_ui_sdk.data.params.PrintParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.TippingConfig
import com.melvavik.payment_ui_sdk.databinding.*
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.core.ViewReceiptActivity
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.PrintErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TransactionErrorType
import com.melvavik.payment_ui_sdk.screens.login.LoginFragment
import com.melvavik.payment_ui_sdk.screens.receipt.ReceiptViewFragment
import com.melvavik.payment_ui_sdk.screens.splash.SplashPairingFragment
import com.melvavik.payment_ui_sdk.screens.splash.SplashPaymentFragment
import com.melvavik.payment_ui_sdk.screens.splash.SplashPrintFragment
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView

/**
 * Each flow of the payment UI opens its activity the way the SDK's public call starts it (after the
 * Application's YocoSDK.initialise), and the flow's screens inflate their layouts with their data
 * bindings as its router navigates to them. One screen per flow is drawn to /tmp/shots for a look.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenInflationTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = PaymentUiTestSupport.ensureStarted()
    }

    /** Starts the SDK call from a plain caller activity and returns the intent it started. */
    private fun launchedBy(call: (Activity) -> Unit): Intent {
        // The caller is a bare Activity driven through setup, so the SDK call has a resumed
        // activity to start its own activity from.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        call(caller)
        // Robolectric records the start instead of launching it, so the test takes the queued
        // intent and opens the activity itself through open.
        return shadowOf(caller).nextStartedActivity
    }

    /** Opens the activity, noting every fragment whose view is created, with its binding. */
    private fun <A : FragmentActivity> open(
        type: Class<A>,
        intent: Intent,
        views: MutableList<Pair<Fragment, ViewDataBinding?>>
    ): A {
        // buildActivity creates the activity object without running onCreate, so callbacks
        // registered next already catch the first fragments.
        val controller = Robolectric.buildActivity(type, intent)
        // The true argument makes the callbacks recursive, so screens in the NavHostFragment's
        // child manager are reported, not only direct fragments.
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                    // The nav host itself is skipped because only the screens it hosts are
                    // checked; getBinding gives null for a view not inflated through data binding,
                    // hence the nullable binding.
                    if (f !is NavHostFragment) views += f to DataBindingUtil.getBinding<ViewDataBinding>(v)
                }
            },
            true
        )
        // setup drives the activity through create, start, resume and visible, so the first
        // screen's view is created here.
        controller.setup()
        // Idling runs posted work, such as the splash screen's move on to login, so both views are
        // in the list when open returns.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /** The binding of the one screen that opens when [show] navigates. */
    private fun bindingAfter(views: MutableList<Pair<Fragment, ViewDataBinding?>>, show: () -> Unit): ViewDataBinding? {
        // Clearing first means the count below covers only views created by this navigation, not
        // the splash and login views added by open.
        views.clear()
        show()
        // Navigation commits its fragment transaction through the main looper, so without idling
        // the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        // The list's text is the failure message, so a mismatch shows which fragments came up, for
        // example two entries if a screen also created a nested fragment.
        assertEquals(views.toString(), 1, views.size)
        return views[0].second
    }

    /**
     * Draws the whole decor view at its laid-out size; with the w360dp-h640dp-xhdpi qualifiers the
     * screen is 720 by 1280 pixels, and native graphics mode makes the drawing produce real
     * pixels.
     */
    private fun shot(activity: Activity, name: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // mkdirs also returns harmlessly when the folder exists; the quality value 100 has no
        // effect on PNG, which is lossless.
        File("/tmp/shots").mkdirs()
        FileOutputStream("/tmp/shots/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A not-yet-authenticated user: the flow opens on its splash screen, which goes on to login. */
    private fun assertSplashThenLogin(splash: Class<out Fragment>, views: List<Pair<Fragment, ViewDataBinding?>>) {
        // The comparison is ordered, so the check fails if login is created before the splash
        // screen or either one is missing.
        assertEquals(listOf(splash, LoginFragment::class.java), views.map { it.first.javaClass })
        // All three flows' splash fragments are checked against FragmentSplashBinding, so they
        // share that one layout.
        assertTrue(views[0].second is FragmentSplashBinding)
        assertTrue(views[1].second is FragmentLoginBinding)
    }

    /**
     * Used as a function reference by two tests, so both open PaymentActivity from an intent built
     * from the same fixed charge values.
     */
    private fun charge(caller: Activity) {
        InternalYocoSDK.charge(
            caller, 1500, PaymentType.CARD, SupportedCurrency.ZAR, TippingConfig.DO_NOT_ASK_FOR_TIP,
            PrinterConfig(), null, null, "inflation-charge"
        )
    }

    @Test
    fun paymentOpensOnSplashThenLogin() {
        val views = mutableListOf<Pair<Fragment, ViewDataBinding?>>()
        // No test here calls configure, so the flow starts with no signed-in merchant, which is
        // why it goes on to login.
        val activity = open(PaymentActivity::class.java, launchedBy(::charge), views)

        assertSplashThenLogin(SplashPaymentFragment::class.java, views)
        // findViewById on the activity searches the whole window, fragment views included, so this
        // checks only that the button is present somewhere on screen.
        assertNotNull(activity.findViewById(com.melvavik.payment_ui_sdk.R.id.cancel_button))
        shot(activity, "payment")
        activity.finish()
    }

    @Test
    fun eachPaymentScreenInflatesWithItsBinding() {
        val views = mutableListOf<Pair<Fragment, ViewDataBinding?>>()
        val activity = open(PaymentActivity::class.java, launchedBy(::charge), views)
        // Calling the router directly reaches each screen in turn, whatever order the real flow
        // would follow.
        val router = activity.router
        // Each entry pairs a navigation call with the binding class its screen must inflate; the
        // error entry must stay last because the retry button is checked after the loop.
        val screens = listOf<Pair<() -> Unit, Class<out ViewDataBinding>>>(
            { router.showTerminalSelection() } to FragmentTerminalSelectionBinding::class.java,
            { router.showTerminalOnInfo(TerminalType.GO) } to FragmentTerminalOnInfoBinding::class.java,
            { router.showTerminalInfo(TerminalType.PRO) } to FragmentTerminalInfoBinding::class.java,
            { router.showTerminalList() } to FragmentTerminalSearchBinding::class.java,
            { router.showTroubleshooting(TerminalType.GO) } to FragmentBluetoothTroubleshootingBinding::class.java,
            { router.showTerminalConnection(null, "00:11:22:33:44:55", "MIURA", true, true) } to FragmentTerminalConnectBinding::class.java,
            { router.showTerminalUpdate() } to FragmentTerminalUpdateBinding::class.java,
            { router.showStartTransaction(TerminalType.LITE) } to FragmentTransactionBinding::class.java,
            { router.showTerminalTip(TerminalType.NEO) } to FragmentTerminalTipBinding::class.java,
            { router.showProcessingTransaction() } to FragmentTransactionProcessingBinding::class.java,
            { router.showRetryAuth() } to FragmentTransactionRetryAuthBinding::class.java,
            { router.showTransactionWarning() } to FragmentTransactionWarningBinding::class.java,
            { router.showSignature() } to FragmentTransactionSignatureBinding::class.java,
            { router.showQRTransaction() } to FragmentQrTransactionBinding::class.java,
            { router.showCompleteTransaction() } to FragmentTransactionCompleteBinding::class.java,
            { router.showReceipt() } to FragmentReceiptBinding::class.java,
            { router.showError(ErrorBinding().apply { type = ErrorType.TransactionError(TransactionErrorType.DECLINED, OnoPaymentType.CARD) }) } to
                FragmentErrorBinding::class.java,
        )
        for ((show, binding) in screens) {
            // isInstance is false for a null binding, so a screen inflated without data binding
            // also fails here, with the binding's simple name as the message.
            assertTrue(binding.simpleName, binding.isInstance(bindingAfter(views, show)))
        }
        // The last screen, a transaction error with no receipt to offer, gets the outlined retry button.
        val error = views.single().second as FragmentErrorBinding
        // currentTextColor is a resolved color int, so it is compared with getColor rather than
        // with the resource id.
        assertEquals(activity.getColor(com.melvavik.payment_ui_sdk.R.color.color_secondary), error.retryButton.currentTextColor)
        activity.finish()
    }

    @Test
    fun pairingOpensOnSplashThenLoginAndEndsOnConnected() {
        // Pairing starts from the public entry point with both nullable arguments null.
        val intent = launchedBy { YocoSDK.pairTerminal(it, null, null) }
        val views = mutableListOf<Pair<Fragment, ViewDataBinding?>>()
        val activity = open(PairingActivity::class.java, intent, views)

        assertSplashThenLogin(SplashPairingFragment::class.java, views)
        // The connected screen is reached only through the router; no terminal is actually paired.
        assertTrue(bindingAfter(views) { activity.router.showTerminalConnected() } is FragmentTerminalConnectedBinding)
        shot(activity, "pairing")
        activity.finish()
    }

    @Test
    fun printOpensOnSplashThenLoginWithPrintScreensBound() {
        // Only the intent and the screens it opens are checked, so the print parameters are fixed
        // example values.
        val params = PrintParameters(
            "print-1", "inflation-print", PrinterConfig(),
            MerchantInfo("m-1", "Corner Cafe", "0210000000", "1 Long Street"),
            TransactionType.GOODS, null, null
        )
        val intent = launchedBy { YocoSDK.print(it, params, null) }
        val views = mutableListOf<Pair<Fragment, ViewDataBinding?>>()
        val activity = open(PrintActivity::class.java, intent, views)

        assertSplashThenLogin(SplashPrintFragment::class.java, views)
        assertTrue(bindingAfter(views) { activity.router.showPrint() } is FragmentPrintBinding)
        // BUSY is one example print error; it opens its own print error layout, not the payment
        // flow's FragmentErrorBinding.
        val busy = ErrorBinding().apply { type = ErrorType.PrintError(PrintErrorType.BUSY) }
        assertTrue(bindingAfter(views) { activity.router.showPrintError(busy) } is FragmentPrintErrorBinding)
        shot(activity, "print")
        activity.finish()
    }

    @Test
    fun receiptViewLoadsTheHtmlItWasGiven() {
        val html = "<html><body><h1>Receipt</h1><p>Total R15.00</p></body></html>"
        val intent = launchedBy { YocoSDK.viewReceipt(it, html) }
        // Checks that the intent carries the HTML unchanged under html_receipt before the activity
        // is opened.
        assertEquals(html, intent.getStringExtra("html_receipt"))
        val views = mutableListOf<Pair<Fragment, ViewDataBinding?>>()
        val activity = open(ViewReceiptActivity::class.java, intent, views)

        // This flow has no splash or login step, so the receipt fragment is the only screen
        // created.
        assertTrue(views.single().first is ReceiptViewFragment)
        val binding = views.single().second as FragmentHtmlReceiptBinding
        // ShadowWebView stores the last loadData call instead of rendering it, so the loaded
        // content can be read back.
        val loaded = (shadowOf(binding.htmlText) as ShadowWebView).lastLoadData
        // The content was loaded in base64, so it is decoded before being compared with the
        // original HTML.
        assertEquals(html, String(Base64.decode(loaded.data, Base64.NO_PADDING)))
        // The title is compared as English text, the sandbox's default locale.
        assertEquals("View receipt", activity.supportActionBar?.title)
        shot(activity, "receipt_view")
    }
}
