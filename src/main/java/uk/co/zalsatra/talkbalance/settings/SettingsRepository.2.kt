package uk.co.zalsatra.talkbalance.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val SETTINGS_DATASTORE_NAME = "talkbalance_settings"

/**
 * Kept top-level so one DataStore serves this file name; two instances for one file fail.
 */
private val Context.settingsDataStore: DataStore<Preferences>
        by preferencesDataStore(name = SETTINGS_DATASTORE_NAME)
