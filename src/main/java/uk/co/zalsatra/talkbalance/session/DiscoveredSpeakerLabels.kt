package uk.co.zalsatra.talkbalance.session

/**
 * Display labels and colours for discover-mode speakers.
 *
 * [order] holds the speaker ids by first appearance; a speaker's place in it fixes both its
 * synthetic label ("Speaker 1" for the first) and its colour. A rename in [renames] wins over the
 * synthetic label.
 */
class DiscoveredSpeakerLabels(
    private val order: List<String>,
    private val renames: Map<String, String>,
) {
    /** The rename if any, else "Speaker N" by first appearance; an id not in [order] is its own label. */
    fun label(id: String): String {
        renames[id]?.let { return it }
        val index = order.indexOf(id)
        return if (index >= 0) "Speaker ${index + 1}" else id
    }

    /** 0-based index of first appearance, or -1 for an id not in [order]. */
    fun colorIndex(id: String): Int = order.indexOf(id)

    companion object {
        /**
         * The held order followed by the ids of [seen] not already held, in [seen]'s order. Held ids
         * never move, so labels and colours stay stable.
         */
        fun mergeOrder(held: List<String>, seen: List<String>): List<String> = (held + seen).distinct()
    }
}
