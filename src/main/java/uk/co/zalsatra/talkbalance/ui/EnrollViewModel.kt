package uk.co.zalsatra.talkbalance.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uk.co.zalsatra.talkbalance.audio.AudioCapture
import uk.co.zalsatra.talkbalance.audio.AudioEvent
import uk.co.zalsatra.talkbalance.data.EmbeddingCodec
import uk.co.zalsatra.talkbalance.data.PersonDao
import uk.co.zalsatra.talkbalance.data.PersonEntity
import uk.co.zalsatra.talkbalance.enroll.EnrollmentProcessor
import uk.co.zalsatra.talkbalance.enroll.EnrollmentResult
import uk.co.zalsatra.talkbalance.enroll.SimilarVoiceWarning
import uk.co.zalsatra.talkbalance.enroll.loadProfiles
import uk.co.zalsatra.talkbalance.ml.SherpaEngines

/**
 * Orchestrates the enrollment screen: mic capture, the
 * [EnrollmentProcessor]
 * pass over the recorded sample, the similar-voice check, and persistence.
 *
 * The embedding pass holds a [SherpaEngines] lease while it runs. A "similar
 * voice" match is advisory only (a note naming the existing person it sounds
 * close to) — the new voice is saved either way.
 */
class EnrollViewModel(
    private val engines: SherpaEngines,
    private val personDao: PersonDao,
) : ViewModel() {

    companion object {
        /** How long we listen before processing. */
        const val RECORD_MS = 10_000L

        /** Lease owner id used when acquiring the engine lease. */
        private const val LEASE_OWNER = "enrollment"

        fun factory(engines: SherpaEngines, personDao: PersonDao): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EnrollViewModel(engines, personDao) as T
            }
    }

    sealed interface State {
        data object Idle : State

        /** Live while [RECORD_MS] elapses — [level] is the latest chunk's mic level (0..1) for the screen. */
        data class Recording(val elapsedMs: Long, val level: Float) : State

        /** The full buffer is in hand; extracting the voiceprint. */
        data object Processing : State

        /**
         * Saved. [warning] is non-null when [name]'s voice sounds close enough to an existing
         * person's to be worth surfacing. Once the user folds this capture into that person
         * (via [PersonDao.mergePersons]), [warning] is cleared
         * and [mergedIntoName] holds the existing person's name.
         */
        data class Success(
            val name: String,
            val personId: Long,
            val warning: SimilarVoiceWarning?,
            val mergedIntoName: String? = null,
        ) : State

        /** Engine not ready, lease busy, a processing failure, or a capture error — [message] is shown to the user. */
        data class Failure(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Volatile because abort runs on the caller's thread while captureSamples sets and clears this
     * on an IO thread.
     */
    @Volatile private var activeCapture: AudioCapture? = null
    private var recordJob: Job? = null

    /** Set by [abort]; checked after the embedding pass so a torn-down run saves nothing. */
    private val aborted = AtomicBoolean(false)

    /** Start recording (a no-op if already recording or processing). */
    fun record(name: String, colorIndex: Int) {
        // Only one run at a time. Once the previous job has finished, including after a failure, a
        // new recording may start.
        if (recordJob?.isActive == true) return
        // Clear any earlier abort so it cannot stop this run from saving.
        aborted.set(false)
        recordJob = viewModelScope.launch {
            // Any throwable from capture, including an AudioEvent.Error, ends the run with a
            // Failure, and nothing is processed or saved. An abort's cancellation shows no Failure.
            val samples = try {
                captureSamples()
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                _state.value = State.Failure(t.message ?: "Microphone error")
                return@launch
            }
            _state.value = State.Processing
            // The name is trimmed before it is stored and shown. A processing or save error ends
            // the run with a Failure too.
            try {
                processAndStore(name.trim(), colorIndex, samples)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                _state.value = State.Failure(t.message ?: "Couldn't save $name")
            }
        }
    }

    fun reset() {
        _state.value = State.Idle
    }

    /**
     * Tears down an in-flight recording or processing run: marks the run aborted,
     * cancels the record job and releases the mic.
     */
    fun abort() {
        aborted.set(true)
        recordJob?.cancel()
        recordJob = null
        // captureSamples' finally may release the same capture as well. A throw here must not stop
        // abort from finishing.
        activeCapture?.let { runCatching { it.release() } }
        activeCapture = null
        // processAndStore releases its lease in its own finally block.
    }

    override fun onCleared() {
        abort()
        super.onCleared()
    }

    /**
     * The user chose to fold this capture into [State.Success.warning]'s existing person instead
     * of keeping the new name as a separate entry: merges the just-saved row away
     * (see [PersonDao.mergePersons]) and clears [State.Success.warning] on success so the prompt
     * disappears. A [Throwable] from the DAO write itself surfaces on the screen instead of
     * leaving nothing visibly changed.
     */
    fun addToExistingPerson() {
        // A no-op unless a saved result still carries a warning.
        val current = _state.value as? State.Success ?: return
        val warning = current.warning ?: return
        viewModelScope.launch {
            try {
                personDao.mergePersons(current.personId, warning.personId)
                // copy keeps the name and personId of the saved row.
                _state.value = current.copy(warning = null, mergedIntoName = warning.name)
            } catch (t: Throwable) {
                _state.value = State.Failure(t.message ?: "Couldn't add to ${warning.name}")
            }
        }
    }

    private suspend fun captureSamples(): FloatArray = withContext(Dispatchers.IO) {
        val capture = AudioCapture()
        activeCapture = capture
        val chunks = mutableListOf<FloatArray>()
        var total = 0
        val start = System.currentTimeMillis()
        capture.start()
        try {
            // Time is checked before each receive. Because receive waits for the next event, the
            // run can last a little past RECORD_MS.
            while (isActive) {
                val elapsed = System.currentTimeMillis() - start
                if (elapsed >= RECORD_MS) break
                when (val ev = capture.events.receive()) {
                    is AudioEvent.Samples -> {
                        chunks += ev.samples
                        total += ev.samples.size
                        _state.value = State.Recording(elapsedMs = minOf(elapsed, RECORD_MS), level = rms(ev.samples))
                    }
                    is AudioEvent.Error -> throw IllegalStateException(ev.message)
                }
            }
        } finally {
            // Releasing in finally frees the mic on timeout, error and cancellation alike.
            capture.release()
            activeCapture = null
        }
        // Chunks are joined in arrival order. For example, chunks of 1600, 1600 and 800 give 4000
        // samples at offsets 0, 1600 and 3200. With no chunks the array is empty.
        FloatArray(total).also { out ->
            var offset = 0
            for (chunk in chunks) {
                chunk.copyInto(out, offset)
                offset += chunk.size
            }
        }
    }

    private suspend fun processAndStore(name: String, colorIndex: Int, samples: FloatArray) {
        // This is checked before the lease, so a run with the engine not yet ready never holds
        // one.
        if (!engines.isInitialized) {
            _state.value = State.Failure("Speech engine is still starting — try again in a moment.")
            return
        }
        // The lease is not waited for. When it is busy, tryAcquireLease gives null and the run
        // fails at once.
        val lease = engines.tryAcquireLease(LEASE_OWNER) ?: run {
            _state.value = State.Failure(EnrollmentResult.Failure.Busy().message)
            return
        }
        try {
            val processor = EnrollmentProcessor.create(engines.requireVad(), engines.requireExtractor())
            when (val result = processor.process(samples)) {
                is EnrollmentResult.Failure -> _state.value = State.Failure(result.message)
                is EnrollmentResult.Success -> {
                    // The similar-voice check is advisory; a failure there must not
                    // discard a capture that already finished.
                    val warning = runCatching {
                        processor.checkSimilarVoice(result, loadProfiles(personDao))
                    }.getOrNull()
                    // Save nothing once the run was aborted or cancelled.
                    if (aborted.get() || !coroutineContext.isActive) return
                    val id = personDao.insert(
                        PersonEntity(
                            name = name,
                            colorIndex = colorIndex,
                            embeddings = EmbeddingCodec.encode(result.embeddings),
                            createdAtEpochMs = System.currentTimeMillis(),
                        )
                    )
                    _state.value = State.Success(name, id, warning)
                }
            }
        } finally {
            // Runs on every exit, including the early return above and any exception from
            // processing or the insert.
            lease.release()
        }
    }

    /** Rough level meter: RMS of the chunk, scaled and clamped to 0..1. */
    private fun rms(samples: FloatArray): Float {
        // Guards against dividing by zero for an empty chunk.
        if (samples.isEmpty()) return 0f
        var sum = 0.0
        for (s in samples) sum += s * s
        val rms = sqrt(sum / samples.size).toFloat()
        // For example, an RMS of 0.1 shows as 0.5, and any RMS of 0.2 or more shows as 1.
        return (rms * 5f).coerceIn(0f, 1f)
    }
}
