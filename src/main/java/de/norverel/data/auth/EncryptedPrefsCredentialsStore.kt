/*
 * Stores Basic Auth username and password as two entries in an encrypted SharedPreferences file
 * opened in the constructor.
 */
package de.norverel.data.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class EncryptedPrefsCredentialsStore(context: Context) : CredentialsStore {
    /**
     * Gets or creates the AES-256 GCM master key. Key names use deterministic SIV encryption so
     * lookups by name still work, while values use GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "auth_prefs",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * apply() writes in the background, so this returns before the data reaches disk.
     */
    override suspend fun save(creds: BasicCredentials) {
        prefs.edit()
            .putString(KEY_USER, creds.username)
            .putString(KEY_PASS, creds.password)
            .apply()
    }

    override suspend fun load(): BasicCredentials? {
        val u = prefs.getString(KEY_USER, null)
        val p = prefs.getString(KEY_PASS, null)
        // Credentials come back only when both entries exist; a lone username or password yields
        // null.
        return if (u != null && p != null) BasicCredentials(u, p) else null
    }

    override suspend fun clear() {
        // Wipes every entry in the file, not just the two keys below.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_USER = "basic_user"
        const val KEY_PASS = "basic_pass"
    }
}
