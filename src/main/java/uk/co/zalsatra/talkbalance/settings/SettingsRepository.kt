/*
 * Persists four user settings in a Preferences DataStore and exposes each one as a Flow. Each read
 * flow maps the shared dataStore.data stream to one key and substitutes a default when that key is
 * absent, so defaults are never written to storage. Writes are suspend edits, and two of them
 * clamp their input before storing it. clearAll removes every key, so all flows fall back to their
 * defaults. Callers get the shared repository through getInstance.
 */
package uk.co.zalsatra.talkbalance.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val SETTINGS_DATASTORE_NAME = "talkbalance_settings"

/**
 * The preferencesDataStore delegate gives back one DataStore per name for the process, so every
 * repository reads and writes the same file.
 */
private val Context.settingsDataStore: DataStore<Preferences>
        by preferencesDataStore(name = SETTINGS_DATASTORE_NAME)

/**
 * Repository for managing app settings using DataStore
 */
class SettingsRepository(context: Context) {
    
    private val dataStore: DataStore<Preferences> = context.settingsDataStore
    
    // Keys
    private val NUDGE_ENABLED_KEY = booleanPreferencesKey("nudge_enabled")
    private val NUDGE_SECONDS_KEY = intPreferencesKey("nudge_seconds")
    private val MATCH_THRESHOLD_KEY = floatPreferencesKey("match_threshold")
    private val KEEP_SCREEN_ON_KEY = booleanPreferencesKey("keep_screen_on")
    
    // Read flows
    val nudgeEnabled: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[NUDGE_ENABLED_KEY] ?: false
    }
    
    // Reading a missing key yields 45 here, but nothing is stored until setNudgeSeconds runs.
    val nudgeSeconds: Flow<Int> = dataStore.data.map { preferences ->
        preferences[NUDGE_SECONDS_KEY] ?: 45 // Default: 45 seconds
    }
    
    val matchThreshold: Flow<Float> = dataStore.data.map { preferences ->
        preferences[MATCH_THRESHOLD_KEY] ?: 0.42f // Default threshold (tuneable!)
    }
    
    val keepScreenOn: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEEP_SCREEN_ON_KEY] ?: true // Default: keep screen on
    }
    
    // Write functions
    suspend fun setNudgeEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[NUDGE_ENABLED_KEY] = enabled
        }
    }
    
    // Out-of-range input is stored at the nearest bound, for example 10 becomes 15 and 200 becomes
    // 120.
    suspend fun setNudgeSeconds(seconds: Int) {
        // Clamp to reasonable range: 15-120 seconds
        val clampedSeconds = seconds.coerceIn(15, 120)
        dataStore.edit { preferences ->
            preferences[NUDGE_SECONDS_KEY] = clampedSeconds
        }
    }
    
    // For example, 0.95 is stored as 0.8 and 0.1 as 0.2.
    suspend fun setMatchThreshold(threshold: Float) {
        // Clamp to reasonable range: 0.2-0.8
        val clamped = threshold.coerceIn(0.2f, 0.8f)
        dataStore.edit { preferences ->
            preferences[MATCH_THRESHOLD_KEY] = clamped
        }
    }
    
    suspend fun setKeepScreenOn(keepOn: Boolean) {
        dataStore.edit { preferences ->
            preferences[KEEP_SCREEN_ON_KEY] = keepOn
        }
    }
    
    // After this, the flows emit false, 45, 0.42 and true again.
    suspend fun clearAll() {
        dataStore.edit { preferences ->
            preferences.clear()
        }
    }
    
    companion object {
        /**
         * Volatile lets the unsynchronized first read in getInstance see an instance that another
         * thread has already published.
         */
        @Volatile
        private var INSTANCE: SettingsRepository? = null
        
        /**
         * This uses double-checked locking, so only the first caller's context builds the instance
         * and the context of any later call is ignored.
         */
        fun getInstance(context: Context): SettingsRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SettingsRepository(context).also { INSTANCE = it }
            }
        }
    }
}
