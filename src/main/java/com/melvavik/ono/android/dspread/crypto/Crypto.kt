/*
 * Runs Triple-DES in ECB mode with no padding over hex strings. Encrypt and decrypt both decode
 * the hex key and data, build a 24-byte key, run the cipher named by ALGO and return lowercase
 * hex.
 */
package com.melvavik.ono.android.dspread.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec

object Crypto {
    /**
     * message 需要加密的字符串
     * secretKey 密钥
     *  */
    @JvmStatic
    fun encrypt(message: String, secretKey: String): String {
        // 获取keyBytes
        val keyBytes:ByteArray = (secretKey.decodeHex()).copyOf(24)
        // The key becomes K1,K2,K1. For a 32-hex-character key, copyOf pads the 16 decoded bytes
        // to 24, then bytes 16..23 are overwritten with bytes 0..7. Longer keys are cut to 24
        // bytes before the copy.
        for (i in 16..23) {
            keyBytes[i] = keyBytes[i - 16]
        }
        val keySpec = DESedeKeySpec(keyBytes)
        val key: SecretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec)
        val cipher: Cipher = Cipher.getInstance(ALGO)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // With NoPadding, the decoded message must be a multiple of 8 bytes or doFinal throws.
        val encrypted:ByteArray = cipher.doFinal(message.decodeHex())
        return encrypted.encodeHex()
    }

    @JvmStatic
    fun decrypt(encryptedText: String, secretKey: String): String {
        val cipherBytes:ByteArray = encryptedText.decodeHex()
        // 获取keyBytes
        val keyBytes:ByteArray = (secretKey.decodeHex()).copyOf(24)
        for (i in 16..23) {
            keyBytes[i] = keyBytes[i - 16]
        }
        val keySpec: DESedeKeySpec = DESedeKeySpec(keyBytes)
        val key: SecretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec)
        val cipher: Cipher = Cipher.getInstance(ALGO)
        cipher.init(Cipher.DECRYPT_MODE, key)
        val plainText:ByteArray = cipher.doFinal(cipherBytes)
        return plainText.encodeHex()
    }

    /**
     * ALGO is a mutable var read on every call, so changing it affects later encrypt and decrypt
     * calls.
     */
    var ALGO = "DESede/ECB/NoPadding"
}

fun String.decodeHex(): ByteArray {
    // An odd length fails this check with IllegalStateException, and a non-hex pair throws
    // NumberFormatException. For example, "0aff" decodes to bytes 10 and -1.
    check(length % 2 == 0) { "Must have an even length" }
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

/**
 * asUByteArray makes -1 print as "ff" instead of "-1", and padStart turns 10 into "0a".
 */
fun ByteArray.encodeHex(): String = asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }
