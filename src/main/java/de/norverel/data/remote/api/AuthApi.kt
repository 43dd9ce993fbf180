/*
 * Retrofit service for login, posting a LoginRequest as JSON and decoding a LoginResponse.
 */
package de.norverel.data.remote.api

import de.norverel.data.remote.dto.LoginRequest
import de.norverel.data.remote.dto.LoginResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("v1/auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse
}
