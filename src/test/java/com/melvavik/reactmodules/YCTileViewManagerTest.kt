/*
 * Creates YCTile views through the view manager the host registered as YCTile, and sets their
 * props with updateProperties the way the renderer would. Each view is built with a
 * ThemedReactContext over the current React context and a started activity. A tile's toString puts
 * its name, type and image parts in one string, and the tests compare that string whole.
 */
package com.melvavik.reactmodules

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.melvavik.widget.YCTile
import com.melvavik.widget.YCTileViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import za.co.melvavik.BaseMainActivity

/** The YCTile view manager as the host uses it when JS renders a tile: create, set props, press. */
@RunWith(RobolectricTestRunner::class)
class YCTileViewManagerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = (app as ReactApplication).reactNativeHost.reactInstanceManager
    private val activity = Robolectric.buildActivity(BaseMainActivity::class.java).setup().get()

    @Suppress("UNCHECKED_CAST")
    private val manager = host.viewManagers.single { it.name == "YCTile" } as YCTileViewManager

    /**
     * Each call builds a new tile under the given view tag, which is the tag its onPress events
     * carry.
     */
    private fun tile(tag: Int) = manager.createView(tag, ThemedReactContext(host.currentReactContext as ReactApplicationContext, activity))

    @Test
    fun theTileTakesItsPropsAndSendsOnPressToItsTag() {
        val pressed = mutableListOf<Pair<Int, String>>()
        // Records each view event as its tag and event name.
        host.currentReactContext.addViewEventListener { tag, name, _ -> pressed += tag to name }
        val tile: YCTile = tile(42)

        manager.updateProperties(
            tile,
            JavaOnlyMap.of("tileName", "Flat white", "tileType", "product", "tileColor", "#00A9E0", "imageIcon", "☕x", "isDraggable", true)
        )
        tile.performClick()

        // The icon keeps its first character; the image text defaults to the name's first two.
        assertEquals("Flat white [product] (nullFl☕)", tile.toString())
        // A single click raises exactly one onPress, sent with tag 42.
        assertEquals(listOf(42 to "onPress"), pressed)
        // onPress is exported as a direct event under the same registration name.
        assertEquals(mapOf("onPress" to mapOf("registrationName" to "onPress")), manager.exportedCustomDirectEventTypeConstants)
    }

    @Test
    fun imageTextDefaultsToTheFirstTwoLettersOfTheNameAndUnknownTypesBecomeCustom() {
        val tile = tile(7)

        // The unknown tileType pastry becomes custom.
        manager.updateProperties(tile, JavaOnlyMap.of("tileName", "Muffin", "tileType", "pastry", "imageURL", null))

        // With no imageIcon, the last part is null instead of an icon character. The image text is
        // again the first two letters of the name, Mu.
        assertEquals("Muffin [custom] (nullMunull)", tile.toString())
    }
}
