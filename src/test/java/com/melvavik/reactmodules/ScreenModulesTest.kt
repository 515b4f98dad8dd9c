/*
 * Runs the modules JS calls against a started BaseMainActivity, then inspects the activity's
 * window or input method state. Each test takes its module from the host's native modules by name.
 * The snackbar test idles the main looper before searching the view tree, and the back-button test
 * listens for device events on the current React context.
 */
package com.melvavik.reactmodules

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.melvavik.BaseMainActivity

/** The modules JS calls on the open screen: RNSnackbar, KeyboardUtils and BackButtonBridge. */
@RunWith(RobolectricTestRunner::class)
class ScreenModulesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = (app as ReactApplication).reactNativeHost.reactInstanceManager
    private val activity = Robolectric.buildActivity(BaseMainActivity::class.java).setup().get()

    /**
     * Walks the view tree depth-first, root first, and returns every view under it. It is used to
     * find the snackbar's text and action button in the decor view.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    @Test
    fun showPutsTheMessageAndItsActionOnScreenAndTheActionCallsBackOnce() {
        val snackbar = host.nativeModules["RNSnackbar"] as RNSnackbar
        var calls = 0

        snackbar.show(
            JavaOnlyMap.of(
                "message", "Receipt sent",
                "backgroundColor", "#222222",
                "messageColor", "#FFFFFF",
                "duration", snackbar.constants!!["LENGTH_LONG"],
                "action", JavaOnlyMap.of("label", "UNDO", "color", "#00A9E0")
            ),
            { calls++ }
        )
        // Runs what is posted to the main looper, so the snackbar's views exist before the search.
        shadowOf(Looper.getMainLooper()).idle()

        val onScreen = views(activity.window.decorView)
        assertTrue(onScreen.any { it is TextView && it.text.toString() == "Receipt sent" && it.visibility == View.VISIBLE })
        // single fails if the UNDO label is on no button or on more than one.
        val action = onScreen.single { it is Button && it.text.toString() == "UNDO" }
        action.performClick()
        // The second click must not reach the callback again, so calls stays at 1.
        action.performClick()
        assertEquals(1, calls)
        assertEquals(Snackbar.LENGTH_LONG, snackbar.constants!!["LENGTH_LONG"])
    }

    @Test
    fun hideKeyboardHidesTheSoftKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first, so the check after hideKeyboard sees an actual change.
        imm.showSoftInput(activity.findViewById(android.R.id.content), 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)

        (host.nativeModules["KeyboardUtils"] as KeyboardUtils).hideKeyboard()

        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun theBackButtonIsHandedToJsAndDoesNotCloseTheApp() {
        val events = mutableListOf<String>()
        host.currentReactContext.addDeviceEventListener { name, _ -> events += name; false }

        activity.onBackPressed()

        assertTrue(events.contains("backButtonPressed"))
        // isFinishing stays false, so the default back handling that would finish the activity did
        // not run.
        assertFalse(activity.isFinishing)
    }
}
