package uk.co.zalsatra.talkbalance.session

/**
 * Pure, stateful accumulator that turns a chronological stream of (speakerId, startMs, endMs) events
 * into per-speaker talk totals, turn counts, and longest monologue.
 *
 * Deliberately pure (audio timestamps in, no Android/clock calls) so it's deterministic and JVM-testable.
 * [add]'s speakerId is the matcher's id (or [EVERYONE_ELSE]) — display naming is the engine's job.
 *
 * A **turn** is a maximal run of consecutive same-speaker segments with no gap of [TURN_GAP_MS] or more;
 * it closes (becoming a [SpeakerStat.longestMonologueMs] candidate) when the speaker changes or the
 * gap is exceeded. The open turn is reflected in [snapshot] without mutating state.
 */
class SessionStats {
    /**
     * snapshot returns speakers in this insertion order.
     */
    private val accumulators = LinkedHashMap<String, Acc>() // insertion-ordered (first-spoke order)
    private var totalSpeechMs = 0L

    // The currently-open turn, if any.
    private var openSpeaker: String? = null
    private var openTurnStartMs = 0L
    private var openTurnEndMs = 0L

    // Recent segments, newest last, capped at [SEGMENT_CAP].
    private val segments = ArrayDeque<TalkSegment>()

    /** Record one utterance. Requires [endMs] >= [startMs]. */
    fun add(speakerId: String, startMs: Long, endMs: Long) {
        require(endMs >= startMs) { "endMs ($endMs) must be >= startMs ($startMs)" }
        val acc = accumulators.getOrPut(speakerId) { Acc() }
        val duration = endMs - startMs
        acc.talkMs += duration
        totalSpeechMs += duration
        segments.addLast(TalkSegment(speakerId, startMs, endMs))
        // Only the timeline is capped; talk totals and turns still cover every utterance.
        if (segments.size > SEGMENT_CAP) segments.removeFirst()

        val open = openSpeaker
        when {
            open == null -> openTurn(speakerId, startMs, endMs)
            // The gap is strict: an open turn ending at 5_000 extends with a same-speaker start at
            // 5_999 but closes at 6_000. maxOf keeps the later end when an overlapping segment
            // finishes earlier.
            speakerId == open && startMs - openTurnEndMs < TURN_GAP_MS ->
                openTurnEndMs = maxOf(openTurnEndMs, endMs) // extend the open turn
            else -> {
                // Finalize first, since openTurn overwrites the open-turn fields.
                finalizeOpenTurn()
                openTurn(speakerId, startMs, endMs)
            }
        }
    }

    /** Current totals, with the open turn (if any) counted, in first-spoke order. */
    fun snapshot(): StatsSnapshot {
        val open = openSpeaker
        val speakers = accumulators.map { (id, acc) ->
            if (id == open) {
                SpeakerStat(
                    speakerId = id,
                    talkMs = acc.talkMs,
                    turns = acc.turns + 1,
                    longestMonologueMs = maxOf(acc.longestMonologueMs, openTurnEndMs - openTurnStartMs),
                )
            } else {
                SpeakerStat(id, acc.talkMs, acc.turns, acc.longestMonologueMs)
            }
        }
        return StatsSnapshot(totalSpeechMs, speakers, segments.toList())
    }

    private fun openTurn(speakerId: String, startMs: Long, endMs: Long) {
        openSpeaker = speakerId
        openTurnStartMs = startMs
        openTurnEndMs = endMs
    }

    private fun finalizeOpenTurn() {
        val id = openSpeaker ?: return
        // add always inserts the speaker before opening its turn, so getValue finds it.
        val acc = accumulators.getValue(id)
        acc.turns += 1
        acc.longestMonologueMs = maxOf(acc.longestMonologueMs, openTurnEndMs - openTurnStartMs)
        openSpeaker = null
    }

    private class Acc(
        var talkMs: Long = 0L,
        var turns: Int = 0,
        var longestMonologueMs: Long = 0L,
    )

    companion object {
        /** Reserved id for the aggregate "everyone else" bucket. */
        const val EVERYONE_ELSE = "__everyone_else__"
        const val TURN_GAP_MS = 1000L
        /** Max retained segments (newest win) — bounds memory for very long meetings. */
        const val SEGMENT_CAP = 500
    }
}
