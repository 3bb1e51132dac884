package uk.co.zalsatra.talkbalance.enroll

import kotlinx.coroutines.flow.first

import uk.co.zalsatra.talkbalance.data.EmbeddingCodec
import uk.co.zalsatra.talkbalance.data.PersonDao
import uk.co.zalsatra.talkbalance.data.PersonEntity

// Loads every stored person into [EnrolledProfile]s.

/** Decodes persisted people to in-memory profiles. */
fun toEnrolledProfiles(persons: List<PersonEntity>): List<EnrolledProfile> =
    persons.map { EnrolledProfile(it.name, EmbeddingCodec.decode(it.embeddings), it.id) }

/** Reads the full set once, from the first emission of [PersonDao.observeAll]. */
suspend fun loadProfiles(dao: PersonDao): List<EnrolledProfile> = toEnrolledProfiles(dao.observeAll().first())
