package uk.co.zalsatra.talkbalance.testing

import kotlinx.coroutines.runBlocking
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.data.EmbeddingCodec
import uk.co.zalsatra.talkbalance.data.PersonEntity
import uk.co.zalsatra.talkbalance.enroll.EnrollmentProcessor
import uk.co.zalsatra.talkbalance.enroll.EnrollmentResult

/** Blocks until the application's speech engines have finished initialising. */
fun awaitEngines(app: TalkBalanceApplication) {
    while (!app.sherpaEngines.isInitialized) Thread.sleep(10)
}

/**
 * Stores [voice] as a person the way enrolment does (EnrollmentProcessor over 10 s of its speech),
 * without the 10 s of real-time recording. Returns the new person's id.
 */
fun enrol(app: TalkBalanceApplication, name: String, voice: SyntheticVoice, colorIndex: Int = 0): Long = runBlocking {
    awaitEngines(app)
    val engines = app.sherpaEngines
    val result = EnrollmentProcessor.create(engines.requireVad(), engines.requireExtractor())
        .process(voice.speak(10_000)) as EnrollmentResult.Success
    app.database.personDao().insert(
        PersonEntity(
            name = name,
            colorIndex = colorIndex,
            embeddings = EmbeddingCodec.encode(result.embeddings),
            createdAtEpochMs = System.currentTimeMillis(),
        ),
    )
}
