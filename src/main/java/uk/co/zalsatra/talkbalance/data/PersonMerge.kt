package uk.co.zalsatra.talkbalance.data

/** Most enrollment vectors a single person keeps after a merge. */
const val MAX_PERSON_EMBEDDINGS = 8

/**
 * Pure: combine two people's enrollment vectors into the merged identity's list.
 * All of the target's vectors come first, then the source's, truncated to [cap].
 */
fun combineEmbeddings(
    target: Array<FloatArray>,
    source: Array<FloatArray>,
    cap: Int = MAX_PERSON_EMBEDDINGS,
): Array<FloatArray> = (target + source).let { if (it.size <= cap) it else it.copyOfRange(0, cap) }

/**
 * Pure: fold an overlapping (sessionId, personId) stat row into the row that will survive.
 * Talk time and turns add; peak monologue takes the larger. Applied by
 * [PersonDao.consolidateStats].
 */
fun combineSpeakerStats(target: SpeakerStatValues, source: SpeakerStatValues) = SpeakerStatValues(
    talkMs = target.talkMs + source.talkMs,
    turns = target.turns + source.turns,
    longestMonologueMs = maxOf(target.longestMonologueMs, source.longestMonologueMs),
)
