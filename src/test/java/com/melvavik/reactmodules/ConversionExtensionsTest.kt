/*
 * Checks the extension functions that carry values between React Native bridge maps and arrays and
 * plain Kotlin maps and arrays. The three tests look at each direction and then a round trip. They
 * pin down how numbers, nulls, nesting and unsupported types come through, because the modules
 * pass their data through these conversions.
 */
package com.melvavik.reactmodules

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.melvavik.printing.extensions.toArray
import com.melvavik.printing.extensions.toMap
import com.melvavik.printing.extensions.toWritableArray
import com.melvavik.printing.extensions.toWritableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The map conversions between JS values and Kotlin values the modules pass their data through. */
class ConversionExtensionsTest {

    @Test
    fun jsMapsAndArraysBecomeKotlinValuesWithEveryNumberADouble() {
        // The source map mixes a string, an Int, a Boolean, an explicit null, a nested map and an
        // array that itself holds an array, so one call to toMap covers every branch.
        val js = JavaOnlyMap.of(
            "type", "error", "count", 3, "ok", true, "none", null,
            "nested", JavaOnlyMap.of("n", 1), "list", JavaOnlyArray.of("a", 2, JavaOnlyArray.of(false)),
        )

        val map = js.toMap()

        assertEquals("error", map["type"])
        // The Int 3 must come back as the Double 3.0. A boxed Integer 3 would not equal 3.0 here,
        // so this fails if toMap keeps the Int.
        assertEquals(3.0, map["count"])
        assertEquals(true, map["ok"])
        // containsKey tells a key held with a null value apart from a missing key, which
        // map["none"] == null alone would not.
        assertTrue(map.containsKey("none") && map["none"] == null)
        // The nested JS map becomes a Kotlin Map, and its numbers become Doubles as well, so 1 is
        // compared as 1.0.
        assertEquals(mapOf("n" to 1.0), map["nested"])
        // JS arrays become Array<*>, not List, so this cast throws if toMap returns a List.
        val list = map["list"] as Array<*>
        assertEquals("a", list[0])
        assertEquals(2.0, list[1])
        // assertArrayEquals compares the elements, which is needed because Kotlin arrays compare
        // by identity.
        assertArrayEquals(arrayOf<Any?>(false), list[2] as Array<*>)
    }

    @Test
    fun kotlinMapsBecomeJsMapsWithLongsAsDoublesAndUnknownTypesLeftOut() {
        // The Long 1_000_000_000_000 is beyond Int range, and the enum value has no JS
        // counterpart, so this map exercises both of those paths.
        val source: Map<String, Any?> = mapOf(
            "amount" to 1_000_000_000_000L, "tip" to 150, "name" to "Shop", "gone" to null,
            "features" to listOf("registerLocal", "paymentIdentifier"), "user" to mapOf("id" to "u-1"),
            "type" to Thread.State.NEW,
        )

        val js = source.toWritableMap()

        // The Long is read back with getDouble, and a delta of 0.0 demands exactly 1.0e12.
        assertEquals(1.0e12, js.getDouble("amount"), 0.0)
        assertEquals(150, js.getInt("tip"))
        assertEquals("Shop", js.getString("name"))
        // A Kotlin null stays as a key that holds JS null, unlike the enum below, which leaves no
        // key at all.
        assertTrue(js.hasKey("gone") && js.isNull("gone"))
        assertEquals(JavaOnlyArray.of("registerLocal", "paymentIdentifier"), js.getArray("features"))
        assertEquals("u-1", js.getMap("user")!!.getString("id"))
        // The Thread.State value is skipped entirely instead of being written as null or as a
        // string.
        assertFalse(js.hasKey("type"))
    }

    @Test
    fun nullArrayElementsKeepTheirIndex() {
        val js = arrayOf<Any?>("a", null, 2L, mapOf("k" to true)).toWritableArray()

        // A size of 4 shows that the null element keeps its slot, so the indexes after it do not
        // shift.
        assertEquals(4, js.size())
        assertEquals("a", js.getString(0))
        assertTrue(js.isNull(1))
        assertEquals(2.0, js.getDouble(2), 0.0)
        assertTrue(js.getMap(3)!!.getBoolean("k"))
        // The round trip turns 2L into 2.0, so the list comparison holds only if every number
        // comes back as a Double.
        assertEquals(listOf("a", null, 2.0, mapOf("k" to true)), js.toArray().toList())
    }
}
