/*
 * Describes one stored person as a Room row in the persons table, with a name, a colour index,
 * packed enrollment vectors and a creation time, and gives it value equality that includes the
 * vector bytes.
 */
package uk.co.zalsatra.talkbalance.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
@Entity(tableName = "persons")
data class PersonEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val colorIndex: Int,
    /** EmbeddingCodec-packed list of enrollment vectors. */
    val embeddings: ByteArray,
    val createdAtEpochMs: Long,
) {
    // The embeddings array compares and hashes by content, not identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PersonEntity
        if (id != other.id) return false
        if (name != other.name) return false
        if (colorIndex != other.colorIndex) return false
        if (!embeddings.contentEquals(other.embeddings)) return false
        return createdAtEpochMs == other.createdAtEpochMs
    }

    /**
     * Mixes the same five fields that equals compares, so equal entities always hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + colorIndex
        result = 31 * result + embeddings.contentHashCode()
        result = 31 * result + createdAtEpochMs.hashCode()
        return result
    }
}
