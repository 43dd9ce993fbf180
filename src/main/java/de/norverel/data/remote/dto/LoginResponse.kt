/*
 * Wraps a single access token string in an immutable value.
 */
package de.norverel.data.remote.dto

data class LoginResponse(
    val accessToken: String,
)
