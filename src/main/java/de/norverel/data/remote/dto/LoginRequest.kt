/*
 * Username and password for a login request to the backend.
 */
package de.norverel.data.remote.dto

data class LoginRequest(
    val username: String,
    val password: String,
)
