package uk.co.zalsatra.talkbalance.ml

/**
 * How [SherpaSpeakerMatcher] decides between enrolled speakers.
 *
 * - [TABLE]: full search against all enrolled speakers; the answer is "who".
 * - [ME]: 1:1 verification against the enrolled "me" only; the answer is binary
 *   "is this me?", everything else is reported as no match.
 */
enum class MatcherMode { TABLE, ME }
