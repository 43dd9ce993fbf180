/*
 * Exposes the repository's full stage list as state for the stage list screen, with a factory that
 * builds the view model from the repository.
 */
package de.norverel.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norverel.data.StageRepository
import de.norverel.data.db.StageEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class StagesListViewModel(repo: StageRepository) : ViewModel() {
    /** Newest first, as the DAO orders them; empty until the first database emission. */
    val stages: StateFlow<List<StageEntity>> = repo.observeAllStages()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}

/**
 * Returns a StagesListViewModel whatever class is asked for, so the unchecked cast holds only when
 * that type is requested.
 */
class StagesListViewModelFactory(private val repo: StageRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = StagesListViewModel(repo) as T
}
