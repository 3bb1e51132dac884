package uk.co.zalsatra.talkbalance.session

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.zalsatra.talkbalance.audio.AudioCapture
import uk.co.zalsatra.talkbalance.audio.SegmenterEvent
import uk.co.zalsatra.talkbalance.audio.SpeechSegmenter
import uk.co.zalsatra.talkbalance.data.EmbeddingCodec
import uk.co.zalsatra.talkbalance.data.PersonDao
import uk.co.zalsatra.talkbalance.data.PersonEntity
import uk.co.zalsatra.talkbalance.data.SessionDao
import uk.co.zalsatra.talkbalance.ml.EngineBusyException
import uk.co.zalsatra.talkbalance.ml.EngineLeaseHolder
import uk.co.zalsatra.talkbalance.ml.EnrolledPerson
import uk.co.zalsatra.talkbalance.ml.MatcherMode
import uk.co.zalsatra.talkbalance.ml.OnlineClusterMatcher
import uk.co.zalsatra.talkbalance.ml.SherpaEngines
import uk.co.zalsatra.talkbalance.ml.SherpaSpeakerMatcher
import uk.co.zalsatra.talkbalance.ml.SpeakerMatcher

/**
 * One live session: microphone ([AudioCapture]) -> VAD ([SpeechSegmenter]) -> [SessionEngine],
 * then saving the result through [SessionPersistence] and [SessionDao].
 *
 * Holds the engines' lease from [create] until the session is stopped or closed. All segmenter,
 * engine and matcher work runs on one single-thread context, since none of them is safe for
 * concurrent use.
 */
class SessionController private constructor(
    private val lease: EngineLeaseHolder.Lease,
    private val sessionDao: SessionDao,
    private val matcher: SpeakerMatcher,
    private val engine: SessionEngine,
    private val segmenter: SpeechSegmenter,
    private val capture: AudioCapture,
    /** Speaker id -> person id for the stored stat rows (TABLE: each person, ME: "me"). */
    private val speakerIdToPersonId: Map<String, Long>,
    labels: Map<String, String>,
) {
    /** Not cancelled by [close], so a save already under way still completes. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The one context on which the segmenter, the engine and the matcher are used. */
    private val worker = Dispatchers.Default.limitedParallelism(1)

    val uiState: StateFlow<SessionUiState> = engine.uiState

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _persistState = MutableStateFlow<PersistState>(PersistState.Saving)
    val persistState: StateFlow<PersistState> = _persistState.asStateFlow()

    /** Labels stored with the session; read by each save, so a re-save picks up renames. */
    @Volatile
    private var speakerLabels: Map<String, String> = labels

    private var consumeJob: Job? = null

    /** Touched on [worker] only. */
    private var matcherClosed = false

    /** Set once, on [worker], when the engine stops. */
    @Volatile
    private var result: SessionResult? = null

    /**
     * Save requests, handled one at a time by a single loop; requests made while one is pending
     * merge into it.
     */
    private val saveRequests = Channel<Unit>(Channel.CONFLATED)

    /** Id of the stored copy; touched by the save loop only. */
    private var savedSessionId: Long? = null

    fun start() {
        engine.start()
        capture.start()
        consumeJob = scope.launch(worker) {
            try {
                // Ends when the capture's channel closes and its buffered events are drained.
                for (event in capture.events) {
                    for (out in segmenter.process(event)) {
                        when (out) {
                            is SegmenterEvent.Chunk -> engine.onChunk(out.chunk)
                            is SegmenterEvent.Error -> _error.value = out.message
                        }
                    }
                    engine.onSpeechActive(segmenter.isSpeechActive.value)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (throwable: Throwable) {
                _error.value = throwable.message ?: throwable.javaClass.simpleName
            }
        }
    }

    /**
     * Stops the microphone, lets the pipeline drain, flushes the speech still held by the VAD and
     * returns the engine's result. Releases the lease, then saves in the background. A repeat call
     * returns the same result without saving again.
     */
    suspend fun stop(): SessionResult {
        // Closes the capture channel even when the capture thread is slow to end.
        withContext(Dispatchers.IO) { runCatching { capture.stop() } }
            .onFailure { _error.value = it.message }
        consumeJob?.join()
        return withContext(worker) { result ?: finish() }
    }

    /** Runs on [worker]. */
    private fun finish(): SessionResult {
        // After close() the matcher is released, so the held tail is dropped instead of matched.
        if (!matcherClosed) {
            for (chunk in segmenter.flush()) engine.onChunk(chunk)
        }
        val finished = engine.stop()
        result = finished
        closeMatcher()
        lease.release()
        scope.launch { for (request in saveRequests) persist(finished) }
        saveRequests.trySend(Unit)
        return finished
    }

    /** Saves again after a failed save. */
    fun retryPersist() {
        if (_persistState.value is PersistState.Failed) saveRequests.trySend(Unit)
    }

    /**
     * Releases the microphone, the matcher and the lease without producing a result. Safe to call
     * more than once, and before or after [stop].
     */
    fun close() {
        runCatching { capture.release() }
        consumeJob?.cancel()
        // The matcher and the engines are released only once the loop no longer uses them.
        scope.launch(worker) {
            consumeJob?.join()
            closeMatcher()
            lease.release()
        }
    }

    /** Labels stored with the session (discover mode: the speakers' current names). */
    fun setSpeakerLabels(labels: Map<String, String>) {
        speakerLabels = labels
    }

    /** Replaces the stored session with one carrying the current labels. */
    fun resaveWithCurrentLabels() {
        if (result != null) saveRequests.trySend(Unit)
    }

    /** Runs on [worker]. */
    private fun closeMatcher() {
        if (matcherClosed) return
        matcherClosed = true
        (matcher as? SherpaSpeakerMatcher)?.close()
    }

    private suspend fun persist(finished: SessionResult) {
        _persistState.value = PersistState.Saving
        _persistState.value = try {
            // A re-save first deletes the stored copy; its stat rows go with it by cascade.
            savedSessionId?.let { id ->
                sessionDao.deleteSession(id)
                savedSessionId = null
            }
            val (session, stats) =
                SessionPersistence.toEntities(finished, speakerIdToPersonId, speakerLabels)
            val id = sessionDao.insertSessionWithStats(session, stats)
            savedSessionId = id
            PersistState.Saved(id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            PersistState.Failed(throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    companion object {
        private const val LEASE_OWNER = "session"

        /**
         * Claims the engines (throws [EngineBusyException] when another owner holds them), loads
         * the roster and builds the pipeline for [mode]. The lease is released again if anything
         * after claiming it fails.
         */
        suspend fun create(
            engines: SherpaEngines,
            personDao: PersonDao,
            sessionDao: SessionDao,
            mode: Mode,
            threshold: Float,
            mePersonId: Long?,
        ): SessionController {
            val lease = engines.tryAcquireLease(LEASE_OWNER)
                ?: throw EngineBusyException(engines.leaseOwner ?: "unknown")
            try {
                val roster = personDao.observeAll().first()
                val extractor = engines.requireExtractor()
                val vad = engines.requireVad()
                // The VAD is shared with enrolment; start this session's stream from a clean state.
                vad.reset()
                // TABLE keys every person by their id as a string; ME keys only the chosen person,
                // as "me". A missing "me" fails in SherpaSpeakerMatcher's ME check.
                val keyed: Map<String, PersonEntity> = when (mode) {
                    Mode.TABLE -> roster.associateBy { it.id.toString() }
                    Mode.ME -> roster.filter { it.id == mePersonId }
                        .associateBy { SherpaSpeakerMatcher.ME_ID }
                    Mode.DISCOVER -> emptyMap()
                }
                val enrolled = keyed.map { (id, person) ->
                    EnrolledPerson(id, EmbeddingCodec.decode(person.embeddings))
                }
                val matcher: SpeakerMatcher = when (mode) {
                    Mode.TABLE -> SherpaSpeakerMatcher(extractor, enrolled, threshold, MatcherMode.TABLE)
                    Mode.ME -> SherpaSpeakerMatcher(extractor, enrolled, threshold, MatcherMode.ME)
                    Mode.DISCOVER -> OnlineClusterMatcher.create(extractor)
                }
                val names = keyed.mapValues { it.value.name }
                return SessionController(
                    lease = lease,
                    sessionDao = sessionDao,
                    matcher = matcher,
                    engine = SessionEngine(matcher, mode, names),
                    segmenter = SpeechSegmenter(vad),
                    capture = AudioCapture(),
                    speakerIdToPersonId = keyed.mapValues { it.value.id },
                    labels = names,
                )
            } catch (throwable: Throwable) {
                lease.release()
                throw throwable
            }
        }
    }
}
