/*
 * Exposes password-based AES encryption and decryption of strings to React Native JavaScript, with
 * ciphertext carried as Base64. Both bridge methods build a fresh cipher through
 * configureSimpleCipher, which derives the AES key from the key and salt strings on each call.
 * Each method then settles the JS promise: it resolves with a Base64 string, or it logs the
 * exception and rejects with it. No state is kept between calls.
 */
package com.melvavik.reactmodules;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.melvavik.ono.common.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption extends ReactContextBaseJavaModule {
    private static final String TAG = "YocoEncryption>";

    public Encryption(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "YocoEncryption";
    }

    /**
     * Resolves with the decrypted bytes re-encoded as Base64 rather than as text, so JS must
     * Base64-decode the result to recover the original UTF-8 string.
     */
    @ReactMethod
    public void decryptString(String cipherString, String key, String salt, Promise promise) {
        try {
            Cipher cipher = configureSimpleCipher(Cipher.DECRYPT_MODE, key, salt);
            String encoded = Base64.encodeToString(cipher.doFinal(Base64.decode(cipherString, Base64.DEFAULT)), Base64.DEFAULT);
            promise.resolve(encoded);
        } catch (Exception e) {
            // Malformed Base64, a null argument or a key/salt pair different from the one used to
            // encrypt all end here, and the promise is rejected with the exception.
            Logger.INSTANCE.e(TAG, "Failed to decrypt: " + e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void encryptString(String clearText, String key, String salt, Promise promise) {
        try {
            Cipher cipher = configureSimpleCipher(Cipher.ENCRYPT_MODE, key, salt);
            // Ciphertext is binary, so it is returned Base64-encoded (the form decryptString accepts)
            promise.resolve(Base64.encodeToString(cipher.doFinal(clearText.getBytes("utf-8")), Base64.DEFAULT));
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "Failed to encrypt: " + e);
            promise.reject(e);
        }
    }

    /**
     * Derives a 128-bit AES key with PBKDF2-HMAC-SHA256 over 65536 iterations on the UTF-8 bytes
     * of salt, so the same key and salt always give the same AES key; encrypt and decrypt must
     * therefore receive identical pairs. ECB mode takes no IV, so nothing besides key and salt is
     * needed to decrypt.
     */
    private Cipher configureSimpleCipher(int mode, String key, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, InvalidKeySpecException, InvalidKeyException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes("utf-8"), 65536, 128);
        SecretKeySpec secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        cipher.init(mode, secret);
        // The password chars are wiped only after the key has been derived and the cipher
        // initialised, since nothing later needs them.
        spec.clearPassword();
        return cipher;
    }
}
