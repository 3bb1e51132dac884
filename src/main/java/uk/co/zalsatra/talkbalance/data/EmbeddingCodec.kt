package uk.co.zalsatra.talkbalance.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Packs a person's enrollment vectors into the [PersonEntity.embeddings] blob and back.
 *
 * Layout, little-endian: the vector count, then for each vector its length followed by its
 * floats. Every float is stored bit for bit, so [decode] returns exactly what [encode] was given.
 */
object EmbeddingCodec {

    fun encode(embeddings: Array<FloatArray>): ByteArray {
        // One Int for the count, one Int per vector for its length, four bytes per float.
        val size = Int.SIZE_BYTES * (1 + embeddings.size) + Float.SIZE_BYTES * embeddings.sumOf { it.size }
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(embeddings.size)
        for (vector in embeddings) {
            buffer.putInt(vector.size)
            for (value in vector) buffer.putFloat(value)
        }
        return buffer.array()
    }

    fun decode(bytes: ByteArray): Array<FloatArray> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return Array(buffer.getInt()) {
            FloatArray(buffer.getInt()) { buffer.getFloat() }
        }
    }
}
