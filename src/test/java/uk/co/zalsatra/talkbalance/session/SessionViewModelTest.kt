/*
 * Runs SessionViewModel end to end under Robolectric, with FakeMic feeding synthetic voices at
 * real-time pace to the application's speech engines. A helper starts a session in a given mode,
 * waits until enough distinct speakers appear in the live segments, then stops it and waits for
 * the save. The tests cover speaker ids and talk per mode and the saved stats rows. They also
 * cover a rename after the end resaving under a new id, refusal while enrolment holds the engines,
 * a second start during loading, and the match threshold taken from settings.
 */
package uk.co.zalsatra.talkbalance.session

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.zalsatra.talkbalance.TalkBalanceApplication
import uk.co.zalsatra.talkbalance.data.SpeakerStatEntity
import uk.co.zalsatra.talkbalance.testing.FakeMic
import uk.co.zalsatra.talkbalance.testing.SyntheticVoice
import uk.co.zalsatra.talkbalance.testing.Voices
import uk.co.zalsatra.talkbalance.testing.awaitEngines
import uk.co.zalsatra.talkbalance.testing.enrol
import uk.co.zalsatra.talkbalance.testing.silence
import uk.co.zalsatra.talkbalance.ui.SessionViewModel
import uk.co.zalsatra.talkbalance.ui.SessionViewModel.Phase

@RunWith(RobolectricTestRunner::class)
class SessionViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TalkBalanceApplication>()
    private val sessions = app.database.sessionDao()

    /** The database and settings are process-wide singletons, so each test starts and ends empty. */
    @Before
    @After
    fun reset() {
        // Permission is granted first so a session can open the microphone, and the engines must
        // finish initialising before the data is cleared.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        awaitEngines(app)
        runBlocking { app.deleteAllData() }
    }

    /**
     * Polls done every 20 ms, idling the main looper each time so that work posted there runs and
     * can change the observed state; it fails with "timed out" after 30 s.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun newVm() = SessionViewModel.factory(
        app.sherpaEngines, app.database.personDao(), sessions, app.settingsRepository,
    ).create(SessionViewModel::class.java)

    /** Alice 2 s, then Bob 2 s, each followed by 1 s of silence. */
    private fun aliceThenBob() =
        Voices.ALICE.speak(2_000) + silence(1_000) + Voices.BOB.speak(2_000) + silence(1_000)

    /**
     * Runs a session over what FakeMic plays until [speakers] speakers have spoken (the last
     * voice's speech ends only once its trailing silence has played), stops it and waits for the save.
     */
    private fun session(mode: Mode, mePersonId: Long?, speakers: Int): SessionViewModel = newVm().apply {
        start(mode, mePersonId)
        // Stops only once the wanted number of distinct speaker ids has appeared, since after the
        // clip the microphone keeps delivering zeros.
        await { live.value.segments.map { it.speakerId }.distinct().size >= speakers }
        stop()
        // Both conditions are needed, because result and savedId below cast phase and persistState
        // and throw if either is not yet in that state.
        await { phase.value is Phase.Finished && persistState.value is PersistState.Saved }
    }

    private val SessionViewModel.result get() = (phase.value as Phase.Finished).result
    private val SessionViewModel.savedId get() = (persistState.value as PersistState.Saved).sessionId
    private fun rows(id: Long): List<SpeakerStatEntity> = runBlocking { sessions.getSessionWithStats(id)!!.stats }

    /**
     * Speaker ids must match in order, and each talk time must lie within 300 ms of its expected
     * value.
     */
    private fun assertTalk(result: SessionResult, vararg talkBySpeaker: Pair<String, Long>) {
        assertEquals(talkBySpeaker.map { it.first }, result.speakers.map { it.speakerId })
        for ((stat, expected) in result.speakers.zip(talkBySpeaker)) {
            assertEquals(expected.second.toDouble(), stat.talkMs.toDouble(), 300.0)
        }
    }

    @Test
    fun tableGivesEachEnrolledVoiceItsSpeechAndSavesTheirPersonIds() {
        val alice = enrol(app, "Alice", Voices.ALICE)
        val bob = enrol(app, "Bob", Voices.BOB, 1)
        FakeMic.play(aliceThenBob())
        val vm = session(Mode.TABLE, null, 2)
        // In TABLE mode the speaker ids are the enrolled persons' ids as strings, and the saved
        // rows carry the same ids as personId, with the same times.
        assertTalk(vm.result, "$alice" to 2_000, "$bob" to 2_000)
        assertEquals(
            vm.result.speakers.map { it.speakerId.toLong() to it.talkMs },
            rows(vm.savedId).map { it.personId to it.talkMs },
        )
    }

    @Test
    fun meCountsTheChosenPersonAsMeAndAnyoneElseInTheBucket() {
        enrol(app, "Alice", Voices.ALICE)
        val bob = enrol(app, "Bob", Voices.BOB, 1)
        FakeMic.play(aliceThenBob())
        // With Bob chosen as me, Alice lands in the EVERYONE_ELSE bucket, listed first. That
        // bucket's saved row has a null personId and isEveryoneElse true, while Bob's row carries
        // his id.
        val vm = session(Mode.ME, bob, 2)
        assertTalk(vm.result, SessionStats.EVERYONE_ELSE to 2_000, "me" to 2_000)
        assertEquals(
            listOf(Triple(null, true, vm.result.speakers[0].talkMs), Triple(bob, false, vm.result.speakers[1].talkMs)),
            rows(vm.savedId).map { Triple(it.personId, it.isEveryoneElse, it.talkMs) },
        )
    }

    @Test
    fun discoverInventsSpeakersAndARenameAfterTheEndResaves() {
        FakeMic.play(aliceThenBob())
        val vm = session(Mode.DISCOVER, null, 2)
        assertTalk(vm.result, "s1" to 2_000, "s2" to 2_000)
        val first = vm.savedId
        assertEquals(listOf("Speaker 1", "Speaker 2"), rows(first).map { it.label })
        // The name is stored trimmed; the resave gets a new id, and the first session is deleted.
        vm.rename("s1", " Ann ")
        await { (vm.persistState.value as? PersistState.Saved)?.sessionId.let { it != null && it != first } }
        assertEquals(listOf("Ann", "Speaker 2"), rows(vm.savedId).map { it.label })
        assertNull(runBlocking { sessions.getSessionWithStats(first) })
    }

    @Test
    fun aSessionStartedWhileEnrolmentHoldsTheEnginesFailsAsBusy() {
        // While the lease is held, start fails with the busy message and leaves the lease with its
        // owner; the lease is released at the end so later tests can start.
        val lease = app.sherpaEngines.tryAcquireLease("enrollment")!!
        val vm = newVm()
        vm.start(Mode.TABLE, null)
        await { vm.phase.value != Phase.Starting }
        assertEquals(Phase.Failed("The speech engine is busy — finish adding a person first."), vm.phase.value)
        assertEquals("enrollment", app.sherpaEngines.leaseOwner)
        lease.release()
    }

    @Test
    fun aSecondStartWhileTheFirstIsLoadingIsIgnored() {
        // FakeMic plays silence only, so the session loads and runs but no speaker ever appears.
        FakeMic.install()
        val vm = newVm()
        // Unconfined, so every phase set is seen.
        val phases = mutableListOf<Phase>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.phase.collect { phases += it } }
        vm.start(Mode.DISCOVER, null)
        vm.start(Mode.DISCOVER, null)
        await { vm.phase.value is Phase.Running }
        // This gives any phase change caused by the second start time to land before the list is
        // checked.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Phase.Starting, Phase.Running), phases)
        watch.cancel()
        vm.stop()
        await { vm.phase.value is Phase.Finished && vm.persistState.value !is PersistState.Saving }
    }

    @Test
    fun theMatchThresholdFromSettingsReachesTheNextSession() {
        val alice = enrol(app, "Alice", Voices.ALICE)
        // Alice's formants, 2.5 semitones higher: its cosine with her enrolment lies near 0.6
        // (0.55..0.73 measured), so it matches at the default 0.42 but not at 0.8.
        val near = SyntheticVoice(220.0 * 2.0.pow(2.5 / 12), doubleArrayOf(850.0, 1_600.0, 2_900.0, 4_000.0), seed = 7)
        // Each session's AudioRecord hears the same clip.
        FakeMic.play(near.speak(2_500) + silence(1_000))
        assertEquals(listOf("$alice"), session(Mode.TABLE, null, 1).result.speakers.map { it.speakerId })
        // The new threshold applies to the session started after it, and the same clip now falls
        // into EVERYONE_ELSE.
        runBlocking { app.settingsRepository.setMatchThreshold(0.8f) }
        assertEquals(
            listOf(SessionStats.EVERYONE_ELSE),
            session(Mode.TABLE, null, 1).result.speakers.map { it.speakerId },
        )
    }
}
