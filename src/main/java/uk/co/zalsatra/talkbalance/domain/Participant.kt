package uk.co.zalsatra.talkbalance.domain

import java.util.UUID

/**
 * A conversation participant as known to the group.
 */
data class Participant(
    val id: UUID,
    val displayName: String,
    val colourIndex: Int,
)
