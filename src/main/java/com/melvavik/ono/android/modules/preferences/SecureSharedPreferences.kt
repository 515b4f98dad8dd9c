/*
 * Moves the entries of a plain SharedPreferences file into an encrypted preferences store,
 * removing each moved key from the plain file. shared builds the encrypted store on request, with
 * a master key created or loaded through MasterKey.Builder. migrate calls shared once and writes
 * every key through that single editor, choosing the typed put call from the runtime type of each
 * value.
 */
package com.melvavik.ono.android.modules.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureSharedPreferences {

    companion object {
        /**
         * Builds the store on each call under the fixed file name "secret_shared_prefs".
         * Preference names are encrypted with deterministic AES-256-SIV, so the same name always
         * maps to the same stored entry and can be looked up. Values are encrypted with
         * AES-256-GCM.
         */
        fun shared(context: Context): SharedPreferences {
            // Instantiate the shared preferences with EncryptedSharedPreferences
            val sharedPreferences = EncryptedSharedPreferences.create(
                context,
                "secret_shared_prefs",
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            return sharedPreferences
        }

        /**
         * sharedPreferences is the plain store being drained, and one editor from the encrypted
         * store is reused for all keys.
         */
        fun migrate(context: Context, sharedPreferences: SharedPreferences) {
            val editor = shared(context).edit()

            val all = sharedPreferences.all
            // Each key is written with commit, which is synchronous, before its plain copy is
            // removed with apply, which is asynchronous. If the process stops between the two
            // steps, the key is still present in at least one store.
            for ((key, value) in all) {
                // The branch follows the value's runtime type: a stored 5 takes the Int branch,
                // true takes Boolean, and a Set goes to putStringSet. Any other value is cast to
                // String.
                when (value) {
                    is Int -> {
                        // Encrypted commit
                        editor.putInt(key, value).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                    is Boolean -> {
                        // Encrypted commit
                        editor.putBoolean(key, value).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                    is Long -> {
                        // Encrypted commit
                        editor.putLong(key, value).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                    is Float -> {
                        // Encrypted commit
                        editor.putFloat(key, value).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                    is Float -> {
                        // Encrypted commit
                        editor.putFloat(key, value).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                    is Set<*> -> {
                        // Encrypted commit
                        editor.putStringSet(key, value as MutableSet<String>?).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                    else -> {
                        // Encrypted commit
                        editor.putString(key, value as String).commit()
                        // Unencrypted apply
                        sharedPreferences.edit().remove(key).apply()
                    }
                }
            }
        }
    }
}
