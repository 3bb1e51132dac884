package uk.co.zalsatra.talkbalance.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uk.co.zalsatra.talkbalance.audio.SpeechChunk
import uk.co.zalsatra.talkbalance.ml.SpeakerMatcher

/**
 * Real-time session engine. Attributes each [SpeechChunk] via the
 * matcher (a chunk matching nobody goes to the "everyone else" bucket unless it is a continuation)
 * and emits, after each chunk, a [SessionUiState] the UI can render directly.
 *
 * The pure [SessionStats] does all the measuring on audio timestamps (never wall clock); this class
 * adds only lifecycle, a single wall-clock source for elapsed time, and UI projection.
 *
 * Not safe for concurrent mutation — callers must serialize onto one thread/dispatcher. `start`/`stop`
 * throw unless called from the matching state.
 */
class SessionEngine(
    private val matcher: SpeakerMatcher,
    private val mode: Mode,
    /** Maps the matcher's speaker ids to human names for the bars. */
    private val displayNames: Map<String, String> = emptyMap(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    var state: EngineState = EngineState.IDLE
        private set

    private val stats = SessionStats()
    private var startedAtMs = 0L
    private var endedAtMs = 0L
    private var speechActive = false

    /**
     * The last enrolled speaker and when their latest utterance ended (audio timestamps) — the
     * anchor for attributing a subsequent unmatched chunk to whoever was just speaking
     * (see [attribute]). `null` before anyone has been attributed.
     */
    private var lastEnrolledSpeakerId: String? = null
    private var lastEnrolledEndMs = 0L

    private val _uiState = MutableStateFlow(SessionUiState.idle())
    val uiState: StateFlow<SessionUiState> = _uiState.asStateFlow()

    fun start() {
        check(state == EngineState.IDLE) { "start() valid only from IDLE (was $state)" }
        state = EngineState.RUNNING
        startedAtMs = now()
        emit()
    }

    fun onChunk(chunk: SpeechChunk) {
        // Chunks arriving before start or after stop are dropped, so nothing is counted outside
        // RUNNING.
        if (state != EngineState.RUNNING) return
        val owner = attribute(chunk)
        // Only enrolled owners move the continuation anchor. An "everyone else" chunk leaves it in
        // place, while a continuation moves it forward, so a chain of short gaps keeps the same
        // speaker.
        if (owner != SessionStats.EVERYONE_ELSE) {
            lastEnrolledSpeakerId = owner
            lastEnrolledEndMs = chunk.endMs
        }
        stats.add(owner, chunk.startMs, chunk.endMs)
        emit()
    }

    /** Feed speech on/off boundaries; only changes while running are emitted. */
    fun onSpeechActive(active: Boolean) {
        // Repeated values are ignored, so the flow only changes on a real boundary.
        if (state != EngineState.RUNNING || active == speechActive) return
        speechActive = active
        emit()
    }

    fun stop(): SessionResult {
        check(state == EngineState.RUNNING) { "stop() valid only from RUNNING (was $state)" }
        // endedAtMs is set and speech cleared before the state flips and emit runs, so the final
        // UI state shows the ended duration and no active speech.
        endedAtMs = now()
        speechActive = false
        state = EngineState.ENDED
        emit()
        val totals = stats.snapshot()
        return SessionResult(
            startedAtMs = startedAtMs,
            endedAtMs = endedAtMs,
            durationMs = endedAtMs - startedAtMs,
            mode = mode,
            speakers = totals.speakers,
            segments = totals.segments,
        )
    }

    /**
     * Attribute a speech chunk (audio timestamps, never wall clock). A direct matcher hit wins.
     * A chunk matching nobody is treated as a continuation of the last attributed speaker when it is
     * SHORT (under [CONTINUATION_MAX_MS]) and starts within [CONTINUATION_GAP_MS] of that speaker's
     * latest speech. Anything else stays [SessionStats.EVERYONE_ELSE].
     */
    private fun attribute(chunk: SpeechChunk): String {
        // A direct hit wins, even for a short chunk right after someone else.
        val directMatch = matcher.match(chunk).speakerId
        if (directMatch != null) return directMatch
        val lastSpeaker = lastEnrolledSpeakerId ?: return SessionStats.EVERYONE_ELSE
        val burstMs = chunk.endMs - chunk.startMs
        val gapMs = chunk.startMs - lastEnrolledEndMs
        // Both bounds are strict. If the last speaker ended at 10_000, an unmatched 10_300–10_900
        // chunk (600 ms, gap 300) stays theirs, but 10_300–11_100 (800 ms) goes to everyone else.
        // A chunk starting before the anchor has a negative gap and passes.
        return if (burstMs < CONTINUATION_MAX_MS && gapMs < CONTINUATION_GAP_MS) {
            lastSpeaker
        } else {
            SessionStats.EVERYONE_ELSE
        }
    }

    private fun emit() {
        val totals = stats.snapshot()
        val denom = totals.totalSpeechMs
        val shares = totals.speakers.map { stat ->
            val isEveryoneElse = stat.speakerId == SessionStats.EVERYONE_ELSE
            SpeakerShare(
                speakerId = stat.speakerId,
                label = if (isEveryoneElse) mode.everyoneElseLabel
                else displayNames[stat.speakerId] ?: stat.speakerId,
                talkMs = stat.talkMs,
                share = if (denom > 0) stat.talkMs.toDouble() / denom else 0.0,
                isEveryoneElse = isEveryoneElse,
            )
        }.sortedWith(compareByDescending<SpeakerShare> { it.share }.thenBy { it.isEveryoneElse })

        _uiState.value = SessionUiState(
            state = state,
            elapsedMs = elapsedMs(),
            isSpeechActive = speechActive,
            speakers = shares,
            segments = totals.segments,
        )
    }

    private fun elapsedMs(): Long = when (state) {
        EngineState.IDLE -> 0L
        EngineState.RUNNING -> now() - startedAtMs
        EngineState.ENDED -> endedAtMs - startedAtMs
    }

    companion object {
        /** Max audio gap to treat an unmatched chunk as a continuation of the last speaker. */
        const val CONTINUATION_GAP_MS = 500L

        /** Only chunks shorter than this qualify as continuations. */
        const val CONTINUATION_MAX_MS = 800L
    }
}
