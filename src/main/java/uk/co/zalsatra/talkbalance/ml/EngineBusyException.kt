package uk.co.zalsatra.talkbalance.ml

/** Signals that another owner currently holds the speech engines. */
class EngineBusyException(
    /** Owner id of the current holder. */
    val holder: String,
) : IllegalStateException(
    "Speech engine is busy (held by \"$holder\")"
)
