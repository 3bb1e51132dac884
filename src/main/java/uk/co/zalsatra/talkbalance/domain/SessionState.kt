/*
 * Lists the lifecycle stages of a recording session, from preparation to deletion.
 */
package uk.co.zalsatra.talkbalance.domain

enum class SessionState {
    PREPARING,
    RECORDING,
    RECORDED,
    UPLOADING,
    PROCESSING,
    NEEDS_MAPPING,
    COMPLETE,
    FAILED,
    DELETING,
    DELETED,
}
