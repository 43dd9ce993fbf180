/*
 * A username and password pair kept together as one value.
 */
package de.norverel.data.auth

data class BasicCredentials(
    val username: String,
    val password: String,
)
