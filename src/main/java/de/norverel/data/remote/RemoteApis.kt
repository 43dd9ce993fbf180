/*
 * Holds the auth and stages Retrofit services that RemoteModule.create builds over one shared
 * client.
 */
package de.norverel.data.remote

import de.norverel.data.remote.api.AuthApi
import de.norverel.data.remote.api.StagesApi

data class RemoteApis(
    val authApi: AuthApi,
    val stagesApi: StagesApi
)
