/*
 * Shows the home screen and turns each of its five callbacks into a navigation call that pushes
 * the matching route onto the given controller's back stack.
 */
package de.norverel.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AppNavHomeContent(nav: NavHostController, entry: NavBackStackEntry) {
    HomeScreen(
        onOpenStage = { nav.navigate("live") },
        onOpenStages = { nav.navigate("stages") },
        onOpenLogin = { nav.navigate("login") },
        onOpenBackendMe = { nav.navigate("backend_me") },
        onOpenBackendStages = { nav.navigate("backend_stages") },
    )
}
