/*
 * Shows the login screen prefilled with any stored credentials. On a successful remote login, it
 * stores the returned access token and the entered credentials, then pops back.
 */
package de.norverel.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.norverel.data.auth.BasicCredentials
import de.norverel.data.remote.dto.LoginRequest

@Composable
internal fun AnimatedContentScope.AppNavLoginContent(nav: NavHostController, entry: NavBackStackEntry) {
    val ctx = LocalContext.current
    // The cast throws if the application object is not a NorverelApp.
    val graph = (ctx.applicationContext as NorverelApp).graph

    val initial = remember { mutableStateOf<BasicCredentials?>(null) }
    // This runs once when the screen enters composition, so the first frame passes empty strings
    // and the stored values follow on recomposition.
    LaunchedEffect(Unit) { initial.value = graph.credentialsStore.load() }

    // If login throws, neither token nor credentials are stored and the exception comes back to
    // LoginScreen as a failure Result.
    LoginScreen(
        onBack = { nav.popBackStack() },
        onLogin = { username, password ->
            runCatching {
                val resp = graph.remote.authApi.login(LoginRequest(username, password))
                // The token is saved before the credentials, so if saving the credentials throws,
                // the token stays set while the Result reports failure.
                graph.tokenStore.setAccessToken(resp.accessToken)
                graph.credentialsStore.save(BasicCredentials(username, password))
            }
        },
        onLoggedIn = { nav.popBackStack() },
        initialEmail = initial.value?.username ?: "",
        initialPassword = initial.value?.password ?: "",
    )
}
