package com.example.configuradorcameras

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's Room database. No annotation processor runs in this build: AppDatabase_Impl is written
 * by hand in Room's generated style, and the builder gets it from a factory instead of looking it
 * up by name.
 */
@Database(entities = [Notification::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        private const val DATABASE_NAME = "configurador_cameras.db"

        @Volatile
        private var instance: AppDatabase? = null

        @Volatile
        private var instanceContext: Context? = null

        /**
         * One database per application context; a new application (as each Robolectric test
         * starts) gets a new one instead of a database whose files belong to the old one.
         */
        fun getInstance(context: Context): AppDatabase {
            // Falls back to the given context when it has no application context.
            val appContext = context.applicationContext ?: context
            // Unlocked fast path. Both fields are volatile, so a half-seen swap only sends the
            // caller into the lock.
            instance?.takeIf { instanceContext === appContext }?.let { return it }
            return synchronized(this) {
                // Checked again under the lock so racing callers build a single database.
                instance?.takeIf { instanceContext === appContext }
                    ?: Room.databaseBuilder(appContext, DATABASE_NAME) { AppDatabase_Impl() }
                        .build()
                        .also {
                            instance = it
                            instanceContext = appContext
                        }
            }
        }
    }
}
