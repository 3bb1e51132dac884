package uk.co.zalsatra.talkbalance.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import uk.co.zalsatra.talkbalance.data.PersonDao
import uk.co.zalsatra.talkbalance.data.SessionDao
import uk.co.zalsatra.talkbalance.ml.EngineBusyException
import uk.co.zalsatra.talkbalance.ml.SherpaEngines
import uk.co.zalsatra.talkbalance.session.DiscoveredSpeakerLabels
import uk.co.zalsatra.talkbalance.session.Mode
import uk.co.zalsatra.talkbalance.session.PersistState
import uk.co.zalsatra.talkbalance.session.SessionController
import uk.co.zalsatra.talkbalance.session.SessionResult
import uk.co.zalsatra.talkbalance.session.SessionUiState
import uk.co.zalsatra.talkbalance.settings.SettingsRepository

/**
 * Holds one [SessionController] per screen instance, created lazily in [start] using the
 * DAOs it receives. Settings values are snapshotted once via `.first()` in [start] rather
 * than collected.
 */
class SessionViewModel(
    private val engines: SherpaEngines,
    private val personDao: PersonDao,
    private val sessionDao: SessionDao,
    private val settings: SettingsRepository,
) : ViewModel() {

    /** Coarse lifecycle, mirrored into the screen's UI. */
    sealed interface Phase {
        /** Controller not yet created (collecting settings / loading roster). */
        data object Starting : Phase

        /** Running; transcript/control widgets are live. */
        data object Running : Phase

        /** Fatal before/while starting (engine busy / not ready / start failure). */
        data class Failed(val message: String) : Phase

        /** Stopped; holds the final result. */
        data class Finished(val result: SessionResult) : Phase
    }

    private var controller: SessionController? = null
    private var startJob: Job? = null
    private var mode: Mode = Mode.DISCOVER

    /** Speaker display metadata keyed by speaker id. */
    var metaBySpeakerId: Map<String, SpeakerMeta> = emptyMap()
        private set

    /** Discover mode only: speaker ids ordered by first appearance. */
    private var discoverOrder: List<String> = emptyList()
    private val renames = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Discover-mode map/transcript metadata, refreshed by first appearance and local renames. */
    private val _displayMeta = MutableStateFlow<Map<String, SpeakerMeta>>(emptyMap())
    val displayMeta: StateFlow<Map<String, SpeakerMeta>> = _displayMeta.asStateFlow()

    private val _phase = MutableStateFlow<Phase>(Phase.Starting)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _live = MutableStateFlow(SessionUiState.idle())
    val live: StateFlow<SessionUiState> = _live.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _persistState = MutableStateFlow<PersistState>(PersistState.Saving)
    val persistState: StateFlow<PersistState> = _persistState.asStateFlow()

    /**
     * Start the live pipeline. A no-op while a start is under way or once a controller exists.
     */
    fun start(mode: Mode, mePersonId: Long?) {
        if (controller != null || startJob?.isActive == true) return
        // Recorded before the coroutine runs, so rename() applies its discover-only check from the
        // first call.
        this.mode = mode
        startJob = viewModelScope.launch {
            try {
                if (!engines.isInitialized) {
                    _phase.value =
                        Phase.Failed("Speech engine is still starting — try again in a moment.")
                    return@launch
                }

                // Snapshot the matching threshold once.
                val threshold = settings.matchThreshold.first()

                // Load the roster once for Table/Me mode. Discover mode has no roster —
                // labels are synthetic.
                val roster = personDao.observeAll().first()
                // TABLE keys are person ids as strings; ME uses the single key "me".
                metaBySpeakerId = when (mode) {
                    Mode.TABLE -> roster.associate {
                        it.id.toString() to SpeakerMeta(it.name, it.colorIndex)
                    }

                    // A null or unknown mePersonId leaves the map empty.
                    Mode.ME -> roster.find { it.id == mePersonId }
                        ?.let { mapOf("me" to SpeakerMeta(it.name, it.colorIndex)) }
                        ?: emptyMap()

                    // Discover labels/colors are synthetic and derived by first appearance in
                    // [onDiscoverState] (below), not from a roster.
                    Mode.DISCOVER -> emptyMap()
                }
                // In DISCOVER this publishes an empty map, which onDiscoverState fills in.
                _displayMeta.value = metaBySpeakerId

                val c = SessionController.create(
                    engines, personDao, sessionDao, mode, threshold, mePersonId
                )
                controller = c

                // Forward the controller's live state into the ViewModel's own flows.
                viewModelScope.launch {
                    c.uiState.collect {
                        _live.value = it
                        // Here `mode` is the captured parameter, not the field, so the collector
                        // keeps the mode this start() was called with.
                        if (mode == Mode.DISCOVER) onDiscoverState(it)
                    }
                }
                // Null values are skipped, so the last error stays published.
                viewModelScope.launch { c.error.collect { if (it != null) _error.value = it } }
                viewModelScope.launch { c.persistState.collect { _persistState.value = it } }

                c.start()
                _phase.value = Phase.Running
            } catch (busy: EngineBusyException) {
                _phase.value =
                    Phase.Failed("The speech engine is busy — finish adding a person first.")
            } catch (t: Throwable) {
                _phase.value = Phase.Failed(t.message ?: "Could not start the session.")
            }
        }
    }

    /** Discover: keep the first-appearance order in sync so labels/colors are stable. */
    private fun onDiscoverState(state: SessionUiState) {
        // Merges the held order with this state's speaker ids, which are de-duplicated in segment
        // order.
        val merged = DiscoveredSpeakerLabels.mergeOrder(
            discoverOrder,
            state.segments.map { it.speakerId }.distinct(),
        )
        // Recompute only when the order actually changes, so each live state update does not
        // re-emit metadata and re-push labels.
        if (merged != discoverOrder) {
            discoverOrder = merged
            recomputeDiscoverMeta()
        }
    }

    /**
     * Apply a rename. Only meaningful in discover mode; renaming updates the held metadata
     * and, once the session has finished, re-saves it with the current labels.
     */
    fun rename(speakerId: String, newName: String) {
        if (mode != Mode.DISCOVER) return
        val name = newName.trim()
        // A name that is blank after trimming drops the rename and reverts to the synthetic label;
        // e.g. "  " trims to "" and removes the entry.
        renames.value = if (name.isEmpty()) renames.value - speakerId else renames.value + (speakerId to name)
        recomputeDiscoverMeta()
        // While running, new labels reach the controller through setSpeakerLabels; only a finished
        // session needs an explicit re-save.
        if (_phase.value is Phase.Finished) controller?.resaveWithCurrentLabels()
    }

    /** Recompute the discover labels/colors from the current order + renames. */
    private fun recomputeDiscoverMeta() {
        val labels = DiscoveredSpeakerLabels(discoverOrder, renames.value)
        // Only ids already seen are keyed, so a rename for an id not yet in the order shows
        // nothing until that id appears.
        _displayMeta.value = discoverOrder.associateWith {
            SpeakerMeta(labels.label(it), labels.colorIndex(it))
        }
        // Keep the controller's speaker labels in step with the metadata we render.
        controller?.setSpeakerLabels(discoverOrder.associateWith { labels.label(it) })
    }

    /** Stop the session and publish its result. */
    fun stop() {
        // Before a controller exists there is nothing to stop, and the call is ignored.
        val c = controller ?: return
        viewModelScope.launch {
            val result = c.stop()
            // Finished is published only after stop() returns its result.
            _phase.value = Phase.Finished(result)
        }
    }

    fun retryPersist() {
        controller?.retryPersist()
    }

    /** Close the controller without stopping it. */
    fun abort() {
        // Unlike stop(), this publishes no Finished phase and no result.
        controller?.close()
    }

    override fun onCleared() {
        controller?.close()
        super.onCleared()
    }

    /** Display name and color of a speaker. */
    data class SpeakerMeta(val name: String, val colorIndex: Int)

    companion object {
        fun factory(
            engines: SherpaEngines,
            personDao: PersonDao,
            sessionDao: SessionDao,
            settings: SettingsRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Whatever modelClass is asked for, this factory always builds a SessionViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SessionViewModel(engines, personDao, sessionDao, settings) as T
        }
    }
}
