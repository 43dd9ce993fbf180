package de.norverel.data.auth

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Injects the Bearer token into requests.
 * NOTE: Uses runBlocking because OkHttp interceptors are synchronous.
 * Do NOT call this from the main thread.
 */
class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val path = original.url.encodedPath
        // Requests under /v1/auth/ go out unchanged and never read the token store.
        if (path.startsWith("/v1/auth/")) return chain.proceed(original)
        // Blocks this thread for the first stored value. A null or blank token sends the request
        // without authorisation.
        val token = runBlocking { tokenStore.accessToken.firstOrNull() }
        val request = if (token.isNullOrBlank()) {
            original
        } else {
            // Replaces any Authorization header already on the request.
            original.newBuilder().header("Authorization", "Bearer $token").build()
        }
        return chain.proceed(request)
    }
}
