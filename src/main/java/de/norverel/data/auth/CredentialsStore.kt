package de.norverel.data.auth

/**
 * Secure storage for Basic Auth credentials.
 * Must use EncryptedSharedPreferences, never plain SharedPreferences.
 */
interface CredentialsStore {
    suspend fun save(creds: BasicCredentials)
    /**
     * Null when no complete credentials are stored.
     */
    suspend fun load(): BasicCredentials?
    suspend fun clear()
}
