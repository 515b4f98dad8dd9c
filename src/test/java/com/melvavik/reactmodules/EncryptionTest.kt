/*
 * Drives the encryption native module through the same promise-based calls that JS makes. A helper
 * encrypts and unwraps the resolved promise, and the tests then decrypt with matching or differing
 * inputs. Together they check that the same key and salt restore the text, that the output depends
 * on both the key and the salt, and that a wrong key ends in rejection.
 */
package com.melvavik.reactmodules

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** YocoEncryption as JS calls it: a string encrypted with a key and salt decrypts back with them. */
@RunWith(RobolectricTestRunner::class)
class EncryptionTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The module is taken from the React instance manager's registry under its JS name. The cast
     * throws if that name is registered to another class.
     */
    private val encryption = (app as ReactApplication).reactNativeHost.reactInstanceManager.nativeModules["YocoEncryption"] as Encryption

    /**
     * Fails with the promise's message when encryption is rejected, so a failure reports its cause
     * instead of a ClassCastException on a null value.
     */
    private fun encrypt(clear: String, key: String, salt: String): String {
        val promise = PromiseImpl()
        encryption.encryptString(clear, key, salt, promise)
        assertTrue("rejected: ${promise.message}", promise.isResolved)
        return promise.value as String
    }

    @Test
    fun aStringEncryptedWithAKeyAndSaltDecryptsBackWithThem() {
        val cipherText = encrypt("4111 pin-block 1234", "merchant-secret", "salt-1")
        // Only shows that the output differs from the input. Its format is checked indirectly, by
        // decrypting it.
        assertNotEquals("4111 pin-block 1234", cipherText)

        val promise = PromiseImpl()
        // The cipher text goes back in unchanged, with the same key and salt, so any mismatch
        // comes from the module and not from the test's inputs.
        encryption.decryptString(cipherText, "merchant-secret", "salt-1", promise)

        assertTrue("rejected: ${promise.message}", promise.isResolved)
        // The clear text comes back Base64-encoded, as the cipher text goes out.
        assertEquals("4111 pin-block 1234", String(Base64.decode(promise.value as String, Base64.DEFAULT), Charsets.UTF_8))
    }

    @Test
    fun theKeyIsDerivedFromTheKeyAndTheSalt() {
        // Two separate calls with identical inputs must give identical cipher text. Any randomness
        // added per call would break this first assertion.
        assertEquals(encrypt("same text", "k", "salt-1"), encrypt("same text", "k", "salt-1"))
        // Changing only the salt, and then only the key, must each change the output.
        assertNotEquals(encrypt("same text", "k", "salt-1"), encrypt("same text", "k", "salt-2"))
        assertNotEquals(encrypt("same text", "k", "salt-1"), encrypt("same text", "other", "salt-1"))
    }

    @Test
    fun decryptingWithTheWrongKeyIsRejected() {
        val cipherText = encrypt("4111 pin-block 1234", "merchant-secret", "salt-1")

        val promise = PromiseImpl()
        encryption.decryptString(cipherText, "wrong-secret", "salt-1", promise)

        // A wrong key must reject the promise; resolving with some other text would fail this.
        assertTrue(promise.isRejected)
    }
}
