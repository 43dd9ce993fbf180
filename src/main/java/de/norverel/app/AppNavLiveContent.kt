/*
 * Registers the "live" destination, which builds a MainViewModel from the repository, collects its
 * UI state and hands it, with the four recording callbacks, to MainScreen. An effect keyed on the
 * status remembers whether a recording was seen and switches to "stages" once the status falls
 * back to IDLE.
 */
package de.norverel.app

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import de.norverel.data.StageRepository
import de.norverel.domain.StageStatus

fun NavGraphBuilder.AppNavLiveContent(
        repo: StageRepository,
        nav: androidx.navigation.NavHostController,
        onStart: () -> Unit,
        onStop: () -> Unit,
        onPause: () -> Unit,
        onResume: () -> Unit
) {

    // --- Live ---
    composable("live") {
        val vm: MainViewModel =
                viewModel(factory = MainViewModelFactory(repo))
        val ui = vm.uiState.collectAsStateWithLifecycle().value
        // The flag lasts across recompositions of this destination. Without it, opening the screen
        // while already IDLE would jump straight to the list.
        val autoOpenAfterRecording = remember { mutableStateOf(false) }

        // After an active recording returns to IDLE, switch to the stage list
        LaunchedEffect(ui.status) {
            // Example: RECORDING sets the flag, PAUSED keeps it, and a later IDLE navigates. A
            // screen that only ever sees IDLE stays put.
            if (ui.status == StageStatus.RECORDING || ui.status == StageStatus.PAUSED) {
                autoOpenAfterRecording.value = true
            }
            if (autoOpenAfterRecording.value && ui.status == StageStatus.IDLE) {
                nav.navigate("stages") {
                    // This keeps an existing "stages" entry and drops what lies above it, while
                    // launchSingleTop avoids stacking a second copy.
                    popUpTo("stages") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }

        MainScreen(
                state = ui,
                repository = repo,
                onStart = onStart,
                onStop = onStop,
                onPause = onPause,
                onResume = onResume
        )
    }

}
