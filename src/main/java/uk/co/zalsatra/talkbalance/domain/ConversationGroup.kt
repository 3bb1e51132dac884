/*
 * Immutable group record holding its participants and epoch-millisecond creation and update times.
 */
package uk.co.zalsatra.talkbalance.domain

import java.util.UUID

data class ConversationGroup(
    val id: UUID,
    val displayName: String,
    val participants: List<Participant>,
    val defaultLocale: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
