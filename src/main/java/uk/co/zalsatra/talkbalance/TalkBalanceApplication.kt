package uk.co.zalsatra.talkbalance

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.zalsatra.talkbalance.data.AppDatabase
import uk.co.zalsatra.talkbalance.data.DeleteAllResult
import uk.co.zalsatra.talkbalance.data.StoreDeletion
import uk.co.zalsatra.talkbalance.ml.SherpaEngines
import uk.co.zalsatra.talkbalance.settings.SettingsRepository

/** Process-wide single instances of the local recording storage and settings persistence. */
class TalkBalanceApplication : Application() {

    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    val settingsRepository: SettingsRepository by lazy { SettingsRepository.getInstance(this) }

    /**
     * Native engine wrappers, created and initialized once at app start on a background
     * coroutine (see [onCreate]).
     */
    lateinit var sherpaEngines: SherpaEngines
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Default keeps native init
     * off the main thread.
     */
    private val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Assigned synchronously so the lateinit is set before onCreate returns; initialize()
        // completes later, so early readers may get engines not yet ready.
        sherpaEngines = SherpaEngines(assets)
        applicationScope.launch {
            sherpaEngines.initialize()
                .onSuccess { snapshot ->
                    Log.i(
                        TAG,
                        "vad ok, extractor dim=${snapshot.embeddingDimension}, " +
                            "model=${snapshot.embeddingModel}, initMs=${snapshot.initializationMs}"
                    )
                }
                .onFailure { failure -> Log.e(TAG, "sherpa initialization failed", failure) }
        }
    }

    /** Delete all locally stored data; each store reports its own outcome. */
    suspend fun deleteAllData(): DeleteAllResult {
        // Each store has its own try, so one failure never skips the others.
        val databaseStore = try {
            database.sessionDao().deleteAllPersonsSessionsStatsTx()
            // Force the WAL frames back into the main database file now, so the deletion does
            // not only exist in the -wal sidecar until SQLite next auto-checkpoints.
            withContext(Dispatchers.IO) {
                database.openHelper.writableDatabase
                    .query("PRAGMA wal_checkpoint(TRUNCATE)")
                    .use { it.moveToFirst() }
            }
            StoreDeletion.Success
        } catch (throwable: Throwable) {
            StoreDeletion.Failed(throwable.message ?: "room error")
        }

        val settingsStore = try {
            settingsRepository.clearAll()
            StoreDeletion.Success
        } catch (throwable: Throwable) {
            StoreDeletion.Failed(throwable.message ?: "settings error")
        }

        // Clears every file and directory under filesDir.
        val filesStore = try {
            // An empty or unlistable filesDir counts as success; the first child that fails to
            // delete stops the loop, leaving later children.
            filesDir.listFiles()?.forEach { child ->
                if (!child.deleteRecursively()) {
                    throw IllegalStateException("one or more files could not be deleted")
                }
            }
            StoreDeletion.Success
        } catch (throwable: Throwable) {
            StoreDeletion.Failed(throwable.message ?: "file error")
        }

        // Warns only when at least one store failed.
        return DeleteAllResult(databaseStore, settingsStore, filesStore).also { result ->
            if (!result.allSucceeded) {
                Log.w(TAG, "deleteAllData incomplete: ${result.summary}")
            }
        }
    }

    companion object {
        private const val TAG = "TalkBalanceSherpa"
    }
}
