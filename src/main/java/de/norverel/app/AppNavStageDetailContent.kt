/*
 * Registers the "stage/{id}" destination. The route's id goes into the factory so the
 * StageDetailViewModel is built for that stage, and its collected state drives StageDetailScreen.
 */
package de.norverel.app

import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import de.norverel.data.StageRepository

fun NavGraphBuilder.AppNavStageDetailContent(
        repo: StageRepository,
        nav: androidx.navigation.NavHostController
) {

    composable(
            route = "stage/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
    ) { backStack ->
        val id = backStack.arguments?.getString("id").orEmpty()
        val vm: StageDetailViewModel =
                viewModel(factory = StageDetailViewModelFactory(repo, id))
        val ui = vm.uiState.collectAsStateWithLifecycle().value
        // Back pops this entry off the stack.
        StageDetailScreen(state = ui, onBack = { nav.popBackStack() })
    }
}
