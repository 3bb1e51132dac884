package uk.co.zalsatra.talkbalance.session

/** Lifecycle of a [SessionEngine]: IDLE until started, RUNNING until stopped, then ENDED. */
enum class EngineState { IDLE, RUNNING, ENDED }
