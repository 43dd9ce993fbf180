/*
 * Shows the stage list from a view model backed by the repository. Picking a stage navigates to
 * its id route, and starting a new stage opens the live route.
 */
package de.norverel.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.norverel.data.StageRepository

@Composable
internal fun AnimatedContentScope.AppNavStagesContent(nav: NavHostController, repo: StageRepository, entry: NavBackStackEntry) {
    // viewModel reuses the instance held by the current store owner, so the factory only builds
    // one the first time.
    val stagesModel: StagesListViewModel = viewModel(factory = StagesListViewModelFactory(repo))
    val stages by stagesModel.stages.collectAsStateWithLifecycle()

    StagesScreen(
        repository = repo,
        stages = stages,
        onOpenStage = { id -> nav.navigate("stage/$id") },
        onStartNewStage = { nav.navigate("live") },
    )
}
