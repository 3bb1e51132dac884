package uk.co.zalsatra.talkbalance.ml

import uk.co.zalsatra.talkbalance.audio.SpeechChunk

/** Identifies who is speaking in a [SpeechChunk]. */
interface SpeakerMatcher {
    /**
     * Call order matters for stateful implementations: OnlineClusterMatcher numbers its clusters
     * in call order.
     */
    fun match(chunk: SpeechChunk): MatchResult
}
