/*
 * Wraps SettingsRepository for the settings screen: each repository flow becomes a StateFlow
 * started eagerly in viewModelScope, and each setter launches a repository write. The screen sees
 * a change only when the repository flow emits it.
 */
package uk.co.zalsatra.talkbalance.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes [SettingsRepository]'s flows as state for the settings screen; each setter launches the
 * repository write. The initial values are the repository's defaults.
 */
class SettingsViewModel(private val repo: SettingsRepository) : ViewModel() {

    companion object {
        /**
         * Needed because the ViewModel takes a constructor argument; it builds a SettingsViewModel
         * for whatever class is requested, hence the unchecked cast.
         */
        fun factory(settingsRepository: SettingsRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SettingsViewModel(settingsRepository) as T
            }
    }

    /**
     * Eager collection starts at construction; false, 45, 0.42 and true show only until the
     * repository's first emission.
     */
    val nudgeEnabled: StateFlow<Boolean> = repo.nudgeEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val nudgeSeconds: StateFlow<Int> = repo.nudgeSeconds.stateIn(viewModelScope, SharingStarted.Eagerly, 45)
    val matchThreshold: StateFlow<Float> = repo.matchThreshold.stateIn(viewModelScope, SharingStarted.Eagerly, 0.42f)
    val keepScreenOn: StateFlow<Boolean> = repo.keepScreenOn.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * The write is launched and not awaited, so callers get no completion or error signal.
     */
    fun setNudgeEnabled(enabled: Boolean) {
        viewModelScope.launch { repo.setNudgeEnabled(enabled) }
    }

    fun setNudgeSeconds(seconds: Int) {
        viewModelScope.launch { repo.setNudgeSeconds(seconds) }
    }

    fun setMatchThreshold(threshold: Float) {
        viewModelScope.launch { repo.setMatchThreshold(threshold) }
    }

    fun setKeepScreenOn(keepOn: Boolean) {
        viewModelScope.launch { repo.setKeepScreenOn(keepOn) }
    }
}
