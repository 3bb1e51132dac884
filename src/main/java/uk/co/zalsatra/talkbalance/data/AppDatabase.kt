package uk.co.zalsatra.talkbalance.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's single local database: enrolled people, saved sessions and their per-speaker stats.
 *
 * Room turns SQLite's foreign keys on when it opens a database whose entities declare them, so
 * deleting a session also deletes its [SpeakerStatEntity] rows.
 */
@Database(
    entities = [PersonEntity::class, SessionEntity::class, SpeakerStatEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun personDao(): PersonDao
    abstract fun sessionDao(): SessionDao

    companion object {
        private const val DATABASE_NAME = "talkbalance.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking, as in SettingsRepository.getInstance; the application context
            // is kept so the instance never holds an activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME,
                ).build().also { INSTANCE = it }
            }
        }
    }
}
