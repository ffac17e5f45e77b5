/*
 * Room database holding a single AdCap table. It keeps one instance in its companion, built with
 * the application context, and hands out that same instance from getDatabase.
 */
package com.moloco.sdk.internal.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.moloco.sdk.internal.android_context.getApplicationContext

@Database(
    entities = [AdCap::class],
    version = 1
)
abstract class MolocoDb : RoomDatabase() {
    abstract fun dao(): AdCapDao

    companion object {
        /**
         * Built once, when the companion is first initialized, and shared by every getDatabase
         * caller.
         */
        private val db: MolocoDb =
            Room.databaseBuilder(
                getApplicationContext(),
                MolocoDb::class.java,
                "moloco-db"
            ).build()

        fun getDatabase(): MolocoDb {
            return db
        }
    }
}
