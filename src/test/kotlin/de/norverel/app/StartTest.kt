/*
 * Checks that the launched activity shows each of six texts and asks for fine and coarse location
 * and for notifications.
 */
package de.norverel.app

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startShowsHomeAndRequestsPermissions() {
        listOf("1000km Fahrrad Challenge", "Starte Etappe", "Alte Etappen ansehen", "Login", "Mein Konto", "Backend")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Only the latest request is read, so all three must be asked for in that one call; more
        // may come with them.
        val requested = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.containsAll(listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )))
    }
}
