/*
 * Builds the networking stack on each call: a Moshi JSON converter, an OkHttp client with the auth
 * interceptor and header logging, and a Retrofit instance for baseUrl. Both service interfaces
 * come from that one instance, so they share the client and its interceptors.
 */
package de.norverel.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import de.norverel.data.auth.AuthInterceptor
import de.norverel.data.remote.api.AuthApi
import de.norverel.data.remote.api.StagesApi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RemoteModule {
    fun create(baseUrl: String, authInterceptor: AuthInterceptor): RemoteApis {
        // The reflective Kotlin adapter lets Moshi respect constructor defaults and nullability in
        // the DTO classes.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            // Keep the auth token added by authInterceptor out of the logs
            redactHeader("Authorization")
        }

        // Interceptors run in the order they are added, so logging sees the headers after
        // authInterceptor has set them, which is why Authorization is redacted.
        val okhttp = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okhttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        val authApi = retrofit.create(AuthApi::class.java)
        val stagesApi = retrofit.create(StagesApi::class.java)

        return RemoteApis(authApi = authApi, stagesApi = stagesApi)
    }
}
