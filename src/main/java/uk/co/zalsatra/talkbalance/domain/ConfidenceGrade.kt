/*
 * Three grades used as the confidence of each ConversationReport.
 */
package uk.co.zalsatra.talkbalance.domain

enum class ConfidenceGrade {
    /**
     * Declaration order sets ordinals: HIGH is 0, LOW is 2.
     */
    HIGH, MEDIUM, LOW
}
