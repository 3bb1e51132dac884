/*
 * Holds one immutable snapshot of a session for display, with engine state, elapsed time, speech
 * activity, speaker shares and optional talk segments.
 */
package uk.co.zalsatra.talkbalance.session

data class SessionUiState(
    val state: EngineState,
    val elapsedMs: Long,
    val isSpeechActive: Boolean,
    val speakers: List<SpeakerShare>,
    val segments: List<TalkSegment> = emptyList(),
) {
    companion object {
        /**
         * Starting state: zero elapsed time, no speech and no speakers, with segments left at
         * their empty default.
         */
        fun idle() = SessionUiState(
            state = EngineState.IDLE,
            elapsedMs = 0,
            isSpeechActive = false,
            speakers = emptyList(),
        )
    }
}
