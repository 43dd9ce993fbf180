/*
 * Builds the app's auth and network objects from one Context and base URL, so the interceptor and
 * the remote APIs share a single TokenStore.
 */
package de.norverel.data

import android.content.Context

import de.norverel.data.auth.AuthInterceptor
import de.norverel.data.auth.CredentialsStore
import de.norverel.data.auth.EncryptedPrefsCredentialsStore
import de.norverel.data.auth.TokenStore
import de.norverel.data.remote.RemoteApis
import de.norverel.data.remote.RemoteModule

/**
 * Manual DI.
 */
class AppGraph(context: Context, val baseUrl: String) {
    val tokenStore: TokenStore = TokenStore(context)
    /**
     * Declared after tokenStore because property initializers run top to bottom, and this one
     * needs the store.
     */
    val authInterceptor: AuthInterceptor = AuthInterceptor(tokenStore)
    val remote: RemoteApis = RemoteModule.create(baseUrl, authInterceptor)
    val credentialsStore: CredentialsStore = EncryptedPrefsCredentialsStore(context)
}
