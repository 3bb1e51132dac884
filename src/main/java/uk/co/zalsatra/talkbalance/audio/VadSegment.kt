package uk.co.zalsatra.talkbalance.audio

/** A detected speech segment: [samples] starting at index [startSample] of the stream. */
data class VadSegment(val startSample: Int, val samples: FloatArray)
